/*
 * A page of results together with its position and totals. totalPage is stored rather than
 * computed, so whoever builds the page must keep it consistent with totalCount and pageSize, e.g.
 * 41 rows at 20 per page is 3 pages.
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
public class PageData<E> {
    @ApiModelProperty("页码")
    private int pageNum;
    @ApiModelProperty("每页条数")
    private int pageSize;
    @ApiModelProperty("总页数")
    private int totalPage;
    @ApiModelProperty("总条数")
    private long totalCount;
    @ApiModelProperty("数据列表")
    private List<E> dataList;
}
