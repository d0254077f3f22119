/*
 * Base view object holding the id, sort order and creation and update times its subclasses share.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@Data
public abstract class BaseVo {
    @ApiModelProperty("主键")
    private Long id;
    @ApiModelProperty("排序")
    private Integer sort;
    @ApiModelProperty("创建时间")
    private Date createTime;
    @ApiModelProperty("更新时间")
    private Date updateTime;
}
