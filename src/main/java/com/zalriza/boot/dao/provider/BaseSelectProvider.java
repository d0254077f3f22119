/*
 * Builds select and count scripts for BaseDao from tk.mybatis helpers. The table is always aliased
 * t1, and every method except the physical ones adds the live-row condition to the where block.
 * Each select sets the entity class as the result type, so rows map back to entities.
 */
package com.zalriza.boot.dao.provider;

import com.zalriza.boot.constant.CommonConstants;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * BaseDao 的 Select SQL
 * <p>
 * 主表别名为 t1 (租户插件与 EXISTS 子查询依赖它); 非 physical 方法只查未删除 (deleteStamp = 0) 的数据
 */
public class BaseSelectProvider extends MapperTemplate {

    public BaseSelectProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String select(MappedStatement ms) {
        // Select by primary key, live rows only; physicalSelect uses the same SQL without that
        // filter.
        return selectById(ms, true);
    }

    public String physicalSelect(MappedStatement ms) {
        return selectById(ms, false);
    }

    public String selectOne(MappedStatement ms) {
        // Uses the same SQL as selectList, and MyBatis raises an error if more than one row comes
        // back for a single-object return.
        return selectByExample(ms, true);
    }

    public String selectAll(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        // The where block is empty, so only the delete condition goes in, and MyBatis's where
        // element drops its leading AND: "<where> AND <column> = UNDELETED</where>" renders as
        // "WHERE <column> = UNDELETED".
        return SqlHelper.selectAllColumns(entityClass) + fromTable(entityClass)
                + undeleted(entityClass, "<where></where>") + SqlHelper.orderByDefault(entityClass);
    }

    public String selectList(MappedStatement ms) {
        return selectByExample(ms, true);
    }

    public String physicalSelectList(MappedStatement ms) {
        return selectByExample(ms, false);
    }

    public String count(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        StringBuilder sql = new StringBuilder("SELECT ");
        // When the mapper is configured to check Example classes, this adds a test that the
        // Example was built for this entity.
        if (isCheckExampleEntityClass()) {
            sql.append(SqlHelper.exampleCheck(entityClass));
        }
        // count applies the Example's conditions and the live-row filter, but it has no distinct,
        // ordering or locking.
        sql.append(SqlHelper.exampleCountColumn(entityClass));
        sql.append(fromTable(entityClass));
        sql.append(undeleted(entityClass, SqlHelper.exampleWhereClause()));
        return sql.toString();
    }

    private String selectById(MappedStatement ms, boolean undeleted) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        String where = SqlHelper.wherePKColumns(entityClass);
        // The key where block is built once and wrapped only for the non-physical variant.
        return SqlHelper.selectAllColumns(entityClass) + fromTable(entityClass)
                + (undeleted ? undeleted(entityClass, where) : where);
    }

    /**
     * 同 tk.mybatis 的 selectByExample: Example 的条件, 指定列, distinct, 排序与 for update
     */
    private String selectByExample(MappedStatement ms, boolean undeleted) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (isCheckExampleEntityClass()) {
            sql.append(SqlHelper.exampleCheck(entityClass));
        }
        // Whether DISTINCT is emitted depends on the Example parameter at run time.
        sql.append("<if test=\"distinct\">distinct</if>");
        sql.append(SqlHelper.exampleSelectColumns(entityClass));
        sql.append(fromTable(entityClass));
        String where = SqlHelper.exampleWhereClause();
        // The live-row filter is added after the Example's criteria, so it narrows them and never
        // widens them.
        sql.append(undeleted ? undeleted(entityClass, where) : where);
        sql.append(SqlHelper.exampleOrderBy(entityClass));
        // This appends FOR UPDATE when the Example asks for it.
        sql.append(SqlHelper.exampleForUpdate());
        return sql.toString();
    }

    private String fromTable(Class<?> entityClass) {
        // Appending t1 after the table name makes it the alias, and the trailing space keeps it
        // apart from the where block that follows.
        return SqlHelper.fromTable(entityClass, tableName(entityClass)) + "t1 ";
    }

    /**
     * 在 where 块末尾加上未删除条件; where 块内已有条件时以 AND 相连, 否则 MyBatis 去掉开头的 AND
     */
    static String undeleted(Class<?> entityClass, String whereClause) {
        // Inserts the condition before the closing tag, e.g. "<where> AND id = #{id}</where>"
        // becomes "<where> AND id = #{id} AND <column> = UNDELETED</where>". A clause without
        // "</where>" is returned unchanged.
        return whereClause.replace("</where>", " AND " + column(entityClass, "deleteStamp") + " = " + CommonConstants.UNDELETED + "</where>");
    }

    /**
     * 实体属性对应的列名
     */
    static String column(Class<?> entityClass, String property) {
        // get returns null for an unknown property, so an entity without that property causes a
        // NullPointerException here.
        return EntityHelper.getEntityTable(entityClass).getPropertyMap().get(property).getColumn();
    }
}
