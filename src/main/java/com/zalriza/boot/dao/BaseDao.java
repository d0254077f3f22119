package com.zalriza.boot.dao;

import com.zalriza.boot.dao.mapper.BaseDeleteMapper;
import com.zalriza.boot.dao.mapper.BaseInsertMapper;
import com.zalriza.boot.dao.mapper.BaseSelectMapper;
import com.zalriza.boot.dao.mapper.BaseUpdateMapper;

import tk.mybatis.mapper.annotation.RegisterMapper;

/**
 * <pre>
 *  基础 DAO 操作
 *  CRUD
 * </pre>
 */
@RegisterMapper
public interface BaseDao<T> extends BaseSelectMapper<T>, BaseInsertMapper<T>, BaseUpdateMapper<T>, BaseDeleteMapper<T> {
}
