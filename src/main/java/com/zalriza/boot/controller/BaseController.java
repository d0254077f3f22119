/*
 * Base for controllers that gives each one a per-class logger and helpers that wrap results as
 * page or list responses. The responses are either empty or carry converted view objects alongside
 * paging figures copied from a source page.
 */
package com.zalriza.boot.controller;

import com.zalriza.boot.form.BaseQueryForm;
import com.zalriza.boot.response.ListData;
import com.zalriza.boot.response.PageData;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseController {

    /**
     * getClass() yields the runtime subclass, so log lines name the concrete controller.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected <E> PageData<E> emptyPage(BaseQueryForm form) {
        // The raw empty list lets this serve any element type; both total figures are zero and the
        // paging values echo the form.
        return new PageData<>(form.getPageNum(), form.getPageSize(), 0, 0L, Collections.EMPTY_LIST);
    }

    /**
     * Copies only the paging figures, so the caller must pass a list converted from the source
     * page's own rows.
     */
    protected <E> PageData<E> convertPage(PageData boPageData, List<E> voDataList) {
        PageData<E> voPageData = new PageData<>();
        voPageData.setPageNum(boPageData.getPageNum());
        voPageData.setPageSize(boPageData.getPageSize());
        voPageData.setTotalCount(boPageData.getTotalCount());
        voPageData.setTotalPage(boPageData.getTotalPage());
        voPageData.setDataList(voDataList);
        return voPageData;
    }

    protected <E> ListData<E> emptyList() {
        return new ListData<>(Collections.EMPTY_LIST);
    }

    protected <E> ListData<E> convertList(List<E> voDataList) {
        ListData<E> voListData = new ListData<>();
        voListData.setDataList(voDataList);
        return voListData;
    }
}
