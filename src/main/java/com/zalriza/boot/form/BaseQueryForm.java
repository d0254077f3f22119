package com.zalriza.boot.form;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class BaseQueryForm {
    @ApiModelProperty("页码")
    private Integer pageNum = 1;
    @ApiModelProperty("每页条数")
    private Integer pageSize = 10;
}
