package com.zalriza.boot.dao.mapper;

import com.zalriza.boot.dao.provider.BaseSelectProvider;

import java.util.List;

import org.apache.ibatis.annotations.SelectProvider;

import tk.mybatis.mapper.annotation.RegisterMapper;
import tk.mybatis.mapper.entity.Example;

/**
 * <pre>
 *  Select 操作
 * </pre>
 */
@RegisterMapper
public interface BaseSelectMapper<T> {

    /**
     * 根据主键字段进行查询
     * <p/>
     * 会过滤已删除数据
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    T select(Object id);

    /**
     * 根据主键字段进行查询
     * 物理查询
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    T physicalSelect(Object id);

    /**
     * 查询一条数据
     * 会对没有被删的数据进行查询
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    T selectOne(Example example);

    /**
     * 无条件查询
     * 会对没有被删的数据进行查询
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    List<T> selectAll();

    /**
     * 条件查询
     * 会对没有被删的数据进行查询
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    List<T> selectList(Example example);

    /**
     * 物理条件查询
     * 会对全部数据进行查询
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    List<T> physicalSelectList(Example example);

    /**
     * 条件统计
     */
    @SelectProvider(type = BaseSelectProvider.class, method = "dynamicSQL")
    int count(Example example);
}
