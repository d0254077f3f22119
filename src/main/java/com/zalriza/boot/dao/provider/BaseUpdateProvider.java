/*
 * Builds BaseDao's update scripts: full and non-null updates keyed by id and version, plus a
 * sort-only update keyed by id alone.
 */
package com.zalriza.boot.dao.provider;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * BaseDao 的 Update SQL
 */
public class BaseUpdateProvider extends MapperTemplate {

    public BaseUpdateProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String update(MappedStatement ms) {
        return updateById(ms, true);
    }

    public String updateRaw(MappedStatement ms) {
        return updateById(ms, false);
    }

    public String updateSort(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // This sets only the sort column and matches on the primary key alone, so version and
        // updateTime stay unchanged.
        return SqlHelper.updateTable(entityClass, tableName(entityClass))
                + "SET " + EntityHelper.getEntityTable(entityClass).getPropertyMap().get("sort").getColumnEqualsHolder()
                + SqlHelper.wherePKColumns(entityClass);
    }

    /**
     * 按主键与乐观锁版本 (@Version, 必须有值) 更新, 版本加一; 为空的 updateTime 取当前时间
     *
     * @param notNull true 只写非空字段, false 写全部字段
     */
    private String updateById(MappedStatement ms, boolean notNull) {
        Class<?> entityClass = getEntityClass(ms);
        // 同名的 bind 优先于实体属性
        return "<bind name=\"updateTime\" value=\"updateTime != null ? updateTime : new java.util.Date()\"/>"
                + SqlHelper.updateTable(entityClass, tableName(entityClass))
                + SqlHelper.updateSetColumns(entityClass, null, notNull, notNull && isNotEmpty())
                + SqlHelper.wherePKColumns(entityClass, true);
    }
}
