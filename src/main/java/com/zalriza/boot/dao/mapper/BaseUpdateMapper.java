package com.zalriza.boot.dao.mapper;

import com.zalriza.boot.dao.provider.BaseUpdateProvider;

import org.apache.ibatis.annotations.UpdateProvider;

import tk.mybatis.mapper.annotation.RegisterMapper;

/**
 * <pre>
 *  Update 操作
 * </pre>
 */
@RegisterMapper
public interface BaseUpdateMapper<T> {

    /**
     * 根据主键更新部分实体
     *
     * @param entity 实体模型 主键 乐观锁字段必须有值
     */
    @UpdateProvider(type = BaseUpdateProvider.class, method = "dynamicSQL")
    int update(T entity);

    /**
     * 根据主键更新全部实体
     *
     * @param entity 实体模型 主键 乐观锁字段必须有值
     */
    @UpdateProvider(type = BaseUpdateProvider.class, method = "dynamicSQL")
    int updateRaw(T entity);

    /**
     * 更新排序值
     *
     * @param id   业务主键 不为空
     * @param sort 排序值
     */
    @UpdateProvider(type = BaseUpdateProvider.class, method = "dynamicSQL")
    int updateSort(Object id, Integer sort);

}
