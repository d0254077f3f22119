/*
 * Holds the paging, sorting and selection criteria shared by queries, built through Lombok's
 * SuperBuilder so subclasses inherit the builder. The builder fills page number and size from
 * CommonConstants unless they are set, and it can take sort items one by one. After construction,
 * setSortItemList replaces the sort list while appendSortItem adds to it.
 */
package com.zalriza.boot.param;

import com.zalriza.boot.bean.SortItem;
import com.zalriza.boot.constant.CommonConstants;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 基础查询条件
 */
@Data
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor
public class BaseQueryParam {
    @Builder.Default
    private Integer pageNum = CommonConstants.DEFAULT_PAGE_NUM;
    @Builder.Default
    private Integer pageSize = CommonConstants.DEFAULT_PAGE_SIZE;

    @Singular("sortItem")
    private List<SortItem> sortItemList;

    /**
     * 选择的Id列表
     */
    private List<Long> idList;
    /**
     * 排除的ID
     */
    private Long excludeId;

    /**
     * 替换排序项列表; 传入为空时保持原列表不变
     */
    public void setSortItemList(SortItem... sortItems) {
        if (sortItems != null && sortItems.length > 0) {
            // A fresh list replaces the old one, so passing two items leaves exactly those two,
            // whatever was there before.
            sortItemList = new ArrayList<>();
            for (SortItem sortItem : sortItems) {
                sortItemList.add(sortItem);
            }
        }
    }

    /**
     * 追加一个排序项
     */
    public BaseQueryParam appendSortItem(SortItem sortItem) {
        // Adds to a copy of the current list, since a builder-built list is unmodifiable;
        // returns this for chaining.
        sortItemList = sortItemList == null ? new ArrayList<>() : new ArrayList<>(sortItemList);
        sortItemList.add(sortItem);
        return this;
    }

}
