/*
 * Builds MyBatis XML script strings for BaseDao's delete-style methods from the entity's
 * tk.mybatis metadata. The logical deletes only touch live rows and stamp them with the current
 * time, physicalDelete removes by key, and recover resets the stamp, all resolving column names
 * through BaseSelectProvider.column.
 */
package com.zalriza.boot.dao.provider;

import com.zalriza.boot.constant.CommonConstants;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * BaseDao 的 Delete SQL
 * <p>
 * 逻辑删除把 deleteStamp 设为删除时刻的毫秒数 (非 0, 已删除的行不与唯一键冲突), 恢复时设回 0
 */
public class BaseDeleteProvider extends MapperTemplate {

    public BaseDeleteProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    public String delete(MappedStatement ms) {
        // Logical delete by key, without recording who deleted the row.
        return logicalDelete(ms, false);
    }

    public String physicalDelete(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // No deleteStamp condition is added, so a row that is already logically deleted is removed
        // as well.
        return SqlHelper.deleteFromTable(entityClass, tableName(entityClass)) + SqlHelper.wherePKColumns(entityClass);
    }

    public String deleteBy(MappedStatement ms) {
        // Same as delete, but it also writes the userId parameter into deleteBy.
        return logicalDelete(ms, true);
    }

    public String recover(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // No deleted-row condition is added, so recovering a live row just writes UNDELETED again.
        return SqlHelper.updateTable(entityClass, tableName(entityClass))
                + "SET " + BaseSelectProvider.column(entityClass, "deleteStamp") + " = " + CommonConstants.UNDELETED
                + SqlHelper.wherePKColumns(entityClass);
    }

    /**
     * 只删除未删除的行
     *
     * @param recordUser 是否记录删除人 (参数 userId)
     */
    private String logicalDelete(MappedStatement ms, boolean recordUser) {
        Class<?> entityClass = getEntityClass(ms);
        // The bind evaluates currentTimeMillis once per execution, so the SET clause receives a
        // positive millisecond count that differs from UNDELETED.
        return "<bind name=\"deleteStamp\" value=\"@java.lang.System@currentTimeMillis()\"/>"
                + SqlHelper.updateTable(entityClass, tableName(entityClass))
                + "SET " + BaseSelectProvider.column(entityClass, "deleteStamp") + " = #{deleteStamp}"
                + (recordUser ? ", " + BaseSelectProvider.column(entityClass, "deleteBy") + " = #{userId}" : "")
                + BaseSelectProvider.undeleted(entityClass, SqlHelper.wherePKColumns(entityClass));
    }
}
