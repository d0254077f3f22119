/*
 * A MyBatis plugin that stamps the current tenant on inserted tenant entities and rewrites other
 * SQL to filter on tenant_id. Inserts are caught at Executor.update and given TenantContext's ID.
 * Other statements are caught at StatementHandler.prepare, where needTenant and isTenantDao decide
 * from the mapper class and method whether the statement is tenant-scoped; if so, enhanceSql
 * splices the condition into the bound SQL. Both paths need a tenant in TenantContext whenever
 * they act, and ALL turns the condition into tenant_id IS NOT NULL.
 */
package com.zalriza.boot.tenant;

import com.zalriza.boot.entity.BaseTenantEntity;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.util.AssertUtil;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租户拦截器
 * <p>
 * 插入数据时自动维护租户字段
 * 获取、更新、删除数据时自动添加租户条件
 */
@Intercepts(value = {
        @Signature(
                type = Executor.class,
                method = "update",
                args = {
                        MappedStatement.class,
                        Object.class
                }),
        @Signature(
                type = StatementHandler.class,
                method = "prepare",
                args = {
                        Connection.class,
                        Integer.class
                }
        )
})
public class TenantPlugin implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(TenantPlugin.class);

    public static final String COLUMN_NAME = "tenant_id";

    /**
     * The main table's alias, as a word of its own
     */
    private static final Pattern ALIAS_PATTERN = Pattern.compile("\\bT1\\b");

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // 处理插入数据时的租户自动维护
        Object target = invocation.getTarget();
        if (target instanceof Executor) {
            // Executor.update carries inserts, updates and deletes; only inserts are touched here,
            // and the rest are filtered later at prepare time.
            SqlCommandType sqlCommandType = ((MappedStatement) invocation.getArgs()[0]).getSqlCommandType();
            if (sqlCommandType.equals(SqlCommandType.INSERT)) {
                Object parameter = invocation.getArgs()[1];
                if (parameter instanceof BaseTenantEntity) {
                    BaseTenantEntity entity = (BaseTenantEntity) parameter;
                    // The stamp does not consult the ignore flag or TenantIgnore, and a missing
                    // tenant fails the insert.
                    AssertUtil.notNull(TenantContext.get(), "缺少租户ID");
                    entity.setTenantId(TenantContext.get());
                }
            }
        } else if (target instanceof StatementHandler) {
            // 处理获取、更新、删除数据时的自动添加租户条件
            return changeBoundSql(invocation);
        }
        return invocation.proceed();
    }

    /**
     * 改变 SQL
     */
    private Object changeBoundSql(Invocation invocation) throws Exception {
        StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
        // 插入以外的操作才添加租户条件
        MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        if (!sqlCommandType.equals(SqlCommandType.INSERT)) {
            // 判断是否需要添加租户
            if (needTenant(mappedStatement)) {
                // 获取到原始SQL语句
                String originalSql = (String) metaObject.getValue("delegate.boundSql.sql");
                metaObject.setValue("delegate.boundSql.sql", enhanceSql(originalSql));
            }
        }
        return invocation.proceed();
    }

    /**
     * 是否需要添加租户
     */
    private boolean needTenant(MappedStatement mappedStatement) throws ClassNotFoundException {
        // 获取mapper class
        String id = mappedStatement.getId();
        // A statement ID such as com.x.UserDao.selectById splits at its last dot into the mapper
        // class com.x.UserDao and the method selectById.
        Class clazz = Class.forName(id.substring(0, id.lastIndexOf(".")));
        String methodName = id.substring(id.lastIndexOf(".") + 1);
        return isTenantDao(clazz, methodName);
    }

    /**
     * 修改 SQL 添加租户条件
     */
    private String enhanceSql(String originalSql) {
        StringBuilder finalSql = new StringBuilder();
        // 查找 WHERE 时忽略 EXISTS 子查询
        String upperCaseSql = originalSql.replaceAll("EXISTS \\((.*?)\\)", "").toUpperCase();
        int index = upperCaseSql.indexOf("WHERE");
        // With tenant 5, SELECT * FROM user t1 WHERE t1.name = ? becomes SELECT * FROM user t1
        // WHERE tenant_id = 5 AND  t1.name = ?. A WHERE at position 0 does not count.
        if (index > 0) {
            AssertUtil.notNull(TenantContext.get(), "缺少租户ID");
            finalSql.append(originalSql, 0, index + 5);
            // Comparing ALL with the boxed ID unboxes it, which is why the non-null assert comes
            // first.
            if (TenantConstants.ALL == TenantContext.get()) {
                finalSql.append(" " + COLUMN_NAME + " IS NOT NULL AND ");
            } else {
                finalSql.append(" " + COLUMN_NAME + " = ").append(TenantContext.get()).append(" AND ");
            }
            finalSql.append(originalSql.substring(index + 5));
        } else {
            // The alias is looked for after FROM, as a word of its own
            Matcher aliasMatcher = ALIAS_PATTERN.matcher(upperCaseSql);
            // Without a FROM the search starts at 0; if no T1 follows, the index is -1 and the
            // statement is rejected.
            index = aliasMatcher.find(Math.max(upperCaseSql.indexOf("FROM"), 0)) ? aliasMatcher.start() : -1;
            if (index > 0) {
                AssertUtil.notNull(TenantContext.get(), "缺少租户ID");
                // With tenant 5, SELECT * FROM user t1 ORDER BY id becomes SELECT * FROM user t1
                // WHERE tenant_id = 5 ORDER BY id, with the clause placed right after the
                // two-character alias.
                finalSql.append(originalSql, 0, index + 2);
                if (TenantConstants.ALL == TenantContext.get()) {
                    finalSql.append(" WHERE " + COLUMN_NAME + " IS NOT NULL");
                } else {
                    finalSql.append(" WHERE " + COLUMN_NAME + " = ").append(TenantContext.get());
                }
                finalSql.append(originalSql.substring(index + 2));
            } else {
                throw new BaseException("租户SQL缺少别名: t1");
            }
        }
        return finalSql.toString();
    }

    /**
     * 判断DAO是否需要加租户
     *
     * @param daoClass   DAO的Class
     * @param methodName DAO的方法名
     * @return 是否需要加租户
     */
    public static boolean isTenantDao(Class daoClass, String methodName) throws ClassNotFoundException {
        // Checks run in this order, and the first one that decides wins: an active ignore section,
        // the method listed in the class's TenantIgnore methods, a TenantDao annotation, then a
        // generic super-interface whose type argument extends BaseTenantEntity.
        if (TenantContext.isIgnore()) {
            return false;
        }
        // 获取忽略方法
        TenantIgnore tenantIgnore = (TenantIgnore) daoClass.getAnnotation(TenantIgnore.class);
        if (tenantIgnore != null) {
            if (Arrays.asList(tenantIgnore.methods()).contains(methodName)) {
                return false;
            }
        }
        // 通过注解判断
        TenantDao tenantDao = (TenantDao) daoClass.getAnnotation(TenantDao.class);
        if (tenantDao != null) {
            return true;
        }
        // 通过继承判断
        Type[] interfaceTypes = daoClass.getGenericInterfaces();
        if (interfaceTypes == null) {
            return false;
        }
        // 获取泛型类
        Pattern pattern = Pattern.compile("<(.*)>");
        for (Type interfaceType : interfaceTypes) {
            // For a mapper that extends BaseDao<com.x.User>, the type name is
            // com.x.BaseDao<com.x.User>, so group 1 is com.x.User, which is then loaded and
            // tested.
            Matcher matcher = pattern.matcher(interfaceType.getTypeName());
            if (matcher.find()) {
                // 通过泛型类判断是否继承
                if (BaseTenantEntity.class.isAssignableFrom(Class.forName(matcher.group(1)))) {
                    return true;
                }
            }
        }
        return false;
    }

}
