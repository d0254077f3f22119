/*
 * Builds BaseDao's insert script, which lists every entity column. Before the INSERT, bind
 * elements generate ids and give defaults to version, deleteStamp and both timestamps, so a caller
 * can leave these fields null.
 */
package com.zalriza.boot.dao.provider;

import com.zalriza.boot.constant.CommonConstants;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * BaseDao 的 Insert SQL
 */
public class BaseInsertProvider extends MapperTemplate {

    public BaseInsertProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /**
     * 插入全部列; 主键为空时由 @KeySql(genId) 生成 (同 tk.mybatis 的 insert);
     * 为空的 version 从 0 开始, deleteStamp 为 0 (未删除), createTime 与 updateTime 为当前时间
     */
    public String insert(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        StringBuilder sql = new StringBuilder();
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            // Only columns with a genId class get a bind; evaluating it runs GenIdUtil.genId for
            // that property, table and column before any value is read.
            if (column.getGenIdClass() != null) {
                sql.append("<bind name=\"").append(column.getColumn()).append("GenIdBind\" value=\"@tk.mybatis.mapper.genid.GenIdUtil@genId(");
                sql.append("_parameter, '").append(column.getProperty()).append("'");
                sql.append(", @").append(column.getGenIdClass().getName()).append("@class");
                sql.append(", '").append(tableName(entityClass)).append("'");
                sql.append(", '").append(column.getColumn()).append("')\"/>");
            }
        }
        // 同名的 bind 优先于实体属性, 为下面的 #{version} 等给出初值
        sql.append("<bind name=\"_now\" value=\"new java.util.Date()\"/>");
        sql.append("<bind name=\"version\" value=\"version != null ? version : 0L\"/>");
        // The trailing L makes the OGNL literal a long, matching the Long field.
        sql.append("<bind name=\"deleteStamp\" value=\"deleteStamp != null ? deleteStamp : ").append(CommonConstants.UNDELETED).append("L\"/>");
        // createTime and updateTime both fall back to the same _now, so a new row with neither
        // field set gets equal values for the two.
        sql.append("<bind name=\"createTime\" value=\"createTime != null ? createTime : _now\"/>");
        sql.append("<bind name=\"updateTime\" value=\"updateTime != null ? updateTime : _now\"/>");
        sql.append(SqlHelper.insertIntoTable(entityClass, tableName(entityClass)));
        // With all flags false, every column is listed, id included, and null fields are written
        // as NULL rather than left to column defaults.
        sql.append(SqlHelper.insertColumns(entityClass, false, false, false));
        sql.append(SqlHelper.insertValuesColumns(entityClass, false, false, false));
        return sql.toString();
    }
}
