/*
 * Response wrapper that puts a list under dataList, so list results serialize as an object rather
 * than a bare array.
 */
package com.zalriza.boot.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListData<E> {
    @ApiModelProperty("数据列表")
    private List<E> dataList;
}
