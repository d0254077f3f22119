/*
 * Form with a single id, which bean validation rejects when it is null.
 */
package com.zalriza.boot.form;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class IdForm {
    @ApiModelProperty("主键")
    @NotNull(message = "主键不能为空")
    private Long id;
}
