package com.zalriza.boot.dao.mapper;

import com.zalriza.boot.dao.provider.BaseInsertProvider;

import org.apache.ibatis.annotations.InsertProvider;

import tk.mybatis.mapper.annotation.RegisterMapper;

/**
 * <pre>
 *   Insert 操作
 * </pre>
 */
@RegisterMapper
public interface BaseInsertMapper<T> {

    /**
     * 插入数据
     */
    @InsertProvider(type = BaseInsertProvider.class, method = "dynamicSQL")
    int insert(T entity);

}
