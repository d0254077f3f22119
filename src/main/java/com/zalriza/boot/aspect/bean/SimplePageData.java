/*
 * Log summary of a page: paging numbers and the current list's size, not its elements.
 */
package com.zalriza.boot.aspect.bean;

import lombok.Data;

/**
 * 日志中分页结果的摘要
 */
@Data
public class SimplePageData {
    private int pageNum;
    private int pageSize;
    private int totalPage;
    private long totalCount;
    private int dataSize;
}
