/*
 * Log summary of a list result that holds only its element count.
 */
package com.zalriza.boot.aspect.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 日志中列表结果的摘要
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleListData {
    private int dataSize;
}
