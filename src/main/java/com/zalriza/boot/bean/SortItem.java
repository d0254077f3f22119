/*
 * Sort field and sort direction, both plain strings, with Lombok accessors and both constructors.
 */
package com.zalriza.boot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 排序项: 字段与 ASC/DESC
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SortItem {
    private String field;
    private String order;
}
