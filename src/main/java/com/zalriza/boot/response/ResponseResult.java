/*
 * Generic reply envelope with a numeric code, a message and the payload, which NoteController
 * builds through ResultUtil.success.
 */
package com.zalriza.boot.response;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一返回结果, code 为 0 表示成功
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseResult<T> {
    @ApiModelProperty("返回码")
    private int code;
    @ApiModelProperty("返回信息")
    private String message;
    @ApiModelProperty("返回数据")
    private T data;
}
