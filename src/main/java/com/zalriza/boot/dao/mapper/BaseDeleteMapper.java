package com.zalriza.boot.dao.mapper;

import com.zalriza.boot.dao.provider.BaseDeleteProvider;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.annotation.RegisterMapper;

/**
 * <pre>
 *  Delete 操作
 * </pre>
 */
@RegisterMapper
public interface BaseDeleteMapper<T> {

    /**
     * 单条逻辑删除
     *
     * @param id 主键
     */
    @DeleteProvider(type = BaseDeleteProvider.class, method = "dynamicSQL")
    int delete(Long id);

    /**
     * 物理删除
     *
     * @param id 主键
     */
    @DeleteProvider(type = BaseDeleteProvider.class, method = "dynamicSQL")
    int physicalDelete(Long id);

    /**
     * 单条逻辑删除, 记录删除人
     *
     * @param id     主键
     * @param userId 删除人
     */
    @DeleteProvider(type = BaseDeleteProvider.class, method = "dynamicSQL")
    int deleteBy(@Param("id") Long id, @Param("userId") Long userId);

    /**
     * 恢复数据
     */
    @DeleteProvider(type = BaseDeleteProvider.class, method = "dynamicSQL")
    int recover(Long id);

}
