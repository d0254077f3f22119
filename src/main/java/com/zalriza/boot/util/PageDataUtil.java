/*
 * Copies the paging fields from a PageHelper Page into the application's PageData, together with
 * the given rows, and leaves every other Page property behind.
 */
package com.zalriza.boot.util;

import com.github.pagehelper.Page;
import com.zalriza.boot.constant.CommonConstants;
import com.zalriza.boot.response.PageData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageDataUtil {

    private static final Logger log = LoggerFactory.getLogger(PageDataUtil.class);

    /**
     * 转换分页数据，去掉pagehelper相关属性
     *
     * @param page    分页
     * @param dataList 当前页数据
     * @param <E>
     * @return
     */
    public static <E> PageData<E> convertPage(Page page, List<E> dataList) {
        PageData<E> pageData = new PageData<>();
        // The page number is kept as-is when the size is zero or the number is positive; otherwise
        // DEFAULT_PAGE_NUM is used. For example, size 10 with pageNum 0 gives the default.
        pageData.setPageNum(page.getPageSize() == 0 || page.getPageNum() > 0 ? page.getPageNum() : CommonConstants.DEFAULT_PAGE_NUM);
        pageData.setPageSize(page.getPageSize());
        pageData.setTotalCount(page.getTotal());
        pageData.setTotalPage(page.getPages());
        pageData.setDataList(dataList);
        return pageData;
    }

}
