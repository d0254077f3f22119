/*
 * Paging form whose pageNum and pageSize keep the CommonConstants defaults when a request leaves
 * them out.
 */
package com.zalriza.boot.form;

import com.zalriza.boot.constant.CommonConstants;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class BaseQueryForm {
    @ApiModelProperty("页码")
    private Integer pageNum = CommonConstants.DEFAULT_PAGE_NUM;
    @ApiModelProperty("每页条数")
    private Integer pageSize = CommonConstants.DEFAULT_PAGE_SIZE;
}
