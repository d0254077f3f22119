/*
 * Provides a generic service layer over one entity type. Create and update calls first check the
 * @Unique rules declared on the matching param class, then map the param to an entity and run
 * optional callbacks around the DAO write, reporting success as affected rows above zero. Reads go
 * through buildExample, which turns the @QueryOperator fields of the query param into a tk.mybatis
 * Example: plain conditions are AND-ed, IN_SET and ANY_ITEM add OR-ed groups, and EXISTS and
 * CUSTOM add raw SQL through fillSql, followed by id list, excluded id and sort order. Paging and
 * first-row reads set a PageHelper page on the current thread just before queryList and clear it
 * in finally. Param classes are located by a package naming convention derived from the entity
 * type bound in the subclass.
 */
package com.zalriza.boot.service.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.zalriza.boot.bean.SortItem;
import com.zalriza.boot.bo.BaseBo;
import com.zalriza.boot.component.ValidatorComponent;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.dao.BaseDao;
import com.zalriza.boot.entity.BaseEntity;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.mapper.BaseEntityMapper;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.DeleteParam;
import com.zalriza.boot.param.IdListParam;
import com.zalriza.boot.param.IdParam;
import com.zalriza.boot.param.SortUpdateParam;
import com.zalriza.boot.param.annotation.QueryOperator;
import com.zalriza.boot.param.annotation.Unique;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.service.BaseService;
import com.zalriza.boot.service.callback.EntityCreateCallback;
import com.zalriza.boot.service.callback.EntityUpdateCallback;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.ClassUtil;
import com.zalriza.boot.util.ListUtil;
import com.zalriza.boot.util.PageDataUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

/**
 * Subclasses bind all seven type arguments. Entity must come first because the instance
 * initializer reads argument 0, and EntityMapper must be declared for the same Entity, Bo and
 * param types so that the conversions line up.
 */
public abstract class BaseServiceImpl<Entity extends BaseEntity, Bo extends BaseBo, CreateParam, UpdateParam, QueryParam extends BaseQueryParam,
        EntityMapper extends BaseEntityMapper<Entity, Bo, CreateParam, UpdateParam, QueryParam>
        , Dao extends BaseDao<Entity>>
        implements BaseService<Entity, Bo, CreateParam, UpdateParam, QueryParam> {
    /**
     * Created per instance from getClass(), so log lines carry the concrete subclass name rather
     * than BaseServiceImpl.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Entity class read from the generic superclass; it is the table type of every Example built
     * here and the anchor from which getParamClass derives param class names.
     */
    protected Class clazz;
    /**
     * Converts create and update params into entities, and entities (single or as a list) into Bo;
     * every read method returns its output.
     */
    @Autowired
    protected EntityMapper entityMapper;
    /**
     * Performs all reads and writes; its write methods return an affected-row count, and only a
     * count above zero is treated as success.
     */
    @Autowired
    protected Dao dao;
    @Autowired
    protected ValidatorComponent validatorComponent;

    {
        // Runs while every subclass instance is constructed. The runtime class's direct superclass
        // must be a parameterized BaseServiceImpl, or the cast to ParameterizedType fails, and
        // argument 0 must be a concrete class for the cast to Class to hold.
        clazz = (Class) ((ParameterizedType) getClass()
                .getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * 创建
     *
     * @param param 创建参数
     * @return 主键
     */
    @Override
    public long create(CreateParam param) {
        // Delegates with no callback, so only the uniqueness check, the mapping and the insert
        // run.
        return create(param, null);
    }
    /**
     * 创建(带回调函数)
     *
     * @param param    创建参数
     * @param callback 回调函数
     * @return 主键
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long create(CreateParam param, EntityCreateCallback callback) {
        // Runs before mapping, so a duplicate on any @Unique field group of the CreateParam class
        // aborts before anything is written.
        checkUnique(param, "CreateParam");
        Entity entity = entityMapper.paramToCreateEntity(param);
        if (callback != null) {
            // Callbacks receive the mapped entity itself, so changes made in beforeCreate are what
            // gets inserted, and afterCreate sees the entity as dao.insert left it.
            callback.beforeCreate(entity);
        }
        dao.insert(entity);
        if (callback != null) {
            // When this runs inside the transaction, a checked exception from afterCreate also
            // rolls back the insert, because rollbackFor covers every Exception.
            callback.afterCreate(entity);
        }
        // The returned key is whatever id the entity holds after the insert and after afterCreate
        // has run.
        return entity.getId();
    }

    @Override
    public boolean update(UpdateParam param) {
        // Same steps as create: a @Unique check against the UpdateParam class, then mapping, then
        // dao.update.
        return update(param, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean update(UpdateParam param, EntityUpdateCallback callback) {
        // For updates the uniqueness query leaves out the row's own id, so saving a record with
        // its own unchanged unique values passes.
        checkUnique(param, "UpdateParam");
        Entity entity = entityMapper.paramToUpdateEntity(param);
        if (callback != null) {
            callback.beforeUpdate(entity);
        }
        int rows = dao.update(entity);
        if (callback != null) {
            callback.afterUpdate(entity);
        }
        // False means dao.update reported zero affected rows; that case raises no exception.
        return rows > 0;
    }

    @Override
    public boolean updateRaw(UpdateParam param) {
        return updateRaw(param, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateRaw(UpdateParam param, EntityUpdateCallback callback) {
        // Identical to update except that the write goes through dao.updateRaw; any difference in
        // which entity fields get written lies in the DAO.
        checkUnique(param, "UpdateParam");
        Entity entity = entityMapper.paramToUpdateEntity(param);
        if (callback != null) {
            callback.beforeUpdate(entity);
        }
        int rows = dao.updateRaw(entity);
        if (callback != null) {
            callback.afterUpdate(entity);
        }
        return rows > 0;
    }

    @Override
    public boolean updateSort(SortUpdateParam param) {
        // No uniqueness check and no mapping: the id and the sort value go straight to the DAO.
        int rows = dao.updateSort(param.getId(), param.getSort());
        return rows > 0;
    }

    @Override
    public boolean delete(IdParam param) {
        // Uses dao.delete with the id alone; physicalDelete and recover call their own DAO
        // methods, so how each one treats the row is decided in the DAO.
        int rows = dao.delete(param.getId());
        return rows > 0;
    }

    @Override
    public boolean delete(DeleteParam param) {
        // Passes both the row id and the user id to dao.deleteBy; the result is true only when
        // that call reports affected rows.
        int rows = dao.deleteBy(param.getId(), param.getUserId());
        return rows > 0;
    }

    @Override
    public boolean physicalDelete(IdParam param) {
        int rows = dao.physicalDelete(param.getId());
        return rows > 0;
    }

    @Override
    public boolean recover(IdParam param) {
        int rows = dao.recover(param.getId());
        return rows > 0;
    }

    @Override
    public Bo query(IdParam param) {
        // The mapper receives whatever dao.select returns, including when no row has this id.
        Entity entity = dao.select(param.getId());
        return entityMapper.entityToBo(entity);
    }

    @Override
    public Bo physicalQuery(IdParam param) {
        // Same as query, but the read goes through dao.physicalSelect.
        Entity entity = dao.physicalSelect(param.getId());
        return entityMapper.entityToBo(entity);
    }

    @Override
    public Bo queryOne(QueryParam param) {
        // buildExample applies the annotated filters; dao.selectOne decides what happens when
        // several rows match.
        Example example = buildExample(param);
        Entity entity = dao.selectOne(example);
        return entityMapper.entityToBo(entity);
    }

    @Override
    public Bo queryFirst(QueryParam param) {
        // Page 1 with size 1 and counting disabled, so PageHelper limits the next query on this
        // thread to one row and skips the extra count query.
        PageHelper.startPage(1, 1, false);
        List<Bo> boList;
        try {
            boList = queryList(param);
        } finally {
            // buildExample 失败时没有查询用掉分页, 清除它
            PageHelper.clearPage();
        }
        return ListUtil.getFirstElement(boList);
    }

    @Override
    public List<Bo> queryAll() {
        // Reads through dao.selectAll with no Example, so no QueryParam filters or sorting apply.
        List<Entity> entityList = dao.selectAll();
        return entityMapper.entityToBo(entityList);
    }

    @Override
    public List<Bo> queryList(IdListParam param) {
        // Stays null, not an empty list, when the id list is empty or no row matches.
        List<Bo> sortedBoList = null;
        if (CollectionUtils.isNotEmpty(param.getIdList())) {
            // A bare BaseQueryParam makes buildExample skip the annotated-field scan and add only
            // id IN (...). The unchecked cast cannot fail at runtime because QueryParam erases to
            // BaseQueryParam.
            BaseQueryParam baseQueryParam = new BaseQueryParam();
            baseQueryParam.setIdList(param.getIdList());
            List<Bo> boList = queryList((QueryParam) baseQueryParam);
            if (CollectionUtils.isNotEmpty(boList)) {
                sortedBoList = new ArrayList<>();
                // Rebuilds the result in the caller's id order. For ids [3, 1, 2] with rows
                // returned as 1, 2, 3, the list becomes [3, 1, 2]. An id with no row is dropped,
                // so [3, 9] gives [3], and a repeated id adds the same Bo twice.
                for (Long id : param.getIdList()) {
                    Optional<Bo> optionalBo = boList.stream().filter(bo -> Objects.equals(id, bo.getId()))
                            .findAny();
                    if (optionalBo.isPresent()) {
                        sortedBoList.add(optionalBo.get());
                    }
                }
            }
        }
        return sortedBoList;
    }

    @Override
    public List<Bo> physicalQueryList(IdListParam param) {
        // Same ordering and null rules as queryList(IdListParam), but the rows come from
        // dao.physicalSelectList.
        List<Bo> sortedBoList = null;
        if (CollectionUtils.isNotEmpty(param.getIdList())) {
            BaseQueryParam baseQueryParam = new BaseQueryParam();
            baseQueryParam.setIdList(param.getIdList());
            List<Bo> boList = physicalQueryList((QueryParam) baseQueryParam);
            if (CollectionUtils.isNotEmpty(boList)) {
                sortedBoList = new ArrayList<>();
                for (Long id : param.getIdList()) {
                    Optional<Bo> optionalBo = boList.stream().filter(bo -> Objects.equals(id, bo.getId()))
                            .findAny();
                    if (optionalBo.isPresent()) {
                        sortedBoList.add(optionalBo.get());
                    }
                }
            }
        }
        return sortedBoList;
    }

    @Override
    public List<Bo> queryList(QueryParam param) {
        Example example = buildExample(param);
        // Rows returned by the DAO keep the order set by the sortItemList in the Example.
        List<Entity> entityList = dao.selectList(example);
        return entityMapper.entityToBo(entityList);
    }

    @Override
    public List<Bo> physicalQueryList(QueryParam param) {
        Example example = buildExample(param);
        // Same Example as queryList, but the read goes through dao.physicalSelectList.
        List<Entity> entityList = dao.physicalSelectList(example);
        return entityMapper.entityToBo(entityList);
    }

    @Override
    public PageData<Bo> queryPage(QueryParam param) {
        // Counting is enabled, so PageHelper runs an extra count query and fills the total on this
        // Page object, which convertPage reads together with the converted rows.
        Page page = PageHelper.startPage(param.getPageNum(), param.getPageSize(), true);
        List<Bo> boList;
        try {
            boList = queryList(param);
        } finally {
            // Same cleanup as queryFirst; the Page object returned above keeps its data after the
            // thread-local page is cleared.
            PageHelper.clearPage();
        }
        return PageDataUtil.convertPage(page, boList);
    }

    @Override
    public int count(QueryParam param) {
        Example example = buildExample(param);
        // Uses the same Example as queryList, so every annotated filter, the idList and the
        // excludeId apply to the count.
        return dao.count(example);
    }

    @Override
    public boolean exist(QueryParam param) {
        int count = count(param);
        return count > 0;
    }

    /**
     * 组装查询条件
     *
     * @param param 查询参数
     * @return 查询条件
     */
    private Example buildExample(QueryParam param) {
        // The Example is bound to the entity class, so every property name passed to a criteria
        // must be an entity property.
        Example example = new Example(clazz);
        Example.Criteria criteria = example.createCriteria();
        try {
            // Compared by exact class name: the bare BaseQueryParam built by the id-list queries
            // skips the annotation scan, while any subclass triggers it.
            if (!param.getClass().getName().equals(BaseQueryParam.class.getName())) {
                // Fields come from the class found by naming convention, not from
                // param.getClass(), and getDeclaredFields excludes inherited fields. Reading a
                // field from a param of another class throws, which ends as SYSTEM_ERROR.
                Class paramClass = getParamClass("QueryParam");
                Field[] fields = paramClass.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        // Null when the field has no @QueryOperator or its value is null, so an
                        // unset filter adds nothing.
                        FieldData fieldData = getFieldData(field, param);
                        if (fieldData != null) {
                            //处理queryOperator
                            QueryOperator queryOperator = fieldData.getQueryOperator();
                            QueryOperator.Type operatorType = fieldData.getOperatorType();
                            String property = fieldData.getProperty();
                            Object value = fieldData.getValue();

                            //根据queryOperator处理查询条件
                            if (operatorType.equals(QueryOperator.Type.EQ)) {
                                criteria.andEqualTo(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.NE)) {
                                criteria.andNotEqualTo(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.GT)) {
                                criteria.andGreaterThan(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.GTE)) {
                                criteria.andGreaterThanOrEqualTo(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.LT)) {
                                criteria.andLessThan(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.LTE)) {
                                criteria.andLessThanOrEqualTo(property, value);
                            } else if (operatorType.equals(QueryOperator.Type.LIKE)) {
                                // A value of "ab" becomes LIKE '%ab%'.
                                criteria.andLike(property, "%" + value + "%");
                            } else if (operatorType.equals(QueryOperator.Type.NOT_LIKE)) {
                                criteria.andNotLike(property, "%" + value + "%");
                            } else if (operatorType.equals(QueryOperator.Type.MULTI_LIKE)) {
                                // Each element adds its own LIKE joined by AND, so ["a", "b"]
                                // requires both substrings; an empty collection adds no condition.
                                AssertUtil.isTrue(value instanceof Collection, "MULTI_LIKE参数异常");

                                List valueList = new ArrayList<>((Collection<?>) value);
                                for (Object v : valueList) {
                                    criteria.andLike(property, "%" + v + "%");
                                }
                            } else if (operatorType.equals(QueryOperator.Type.PREFIX)) {
                                // PREFIX turns "ab" into LIKE 'ab%', and SUFFIX below turns it
                                // into LIKE '%ab'.
                                criteria.andLike(property, value + "%");
                            } else if (operatorType.equals(QueryOperator.Type.NOT_PREFIX)) {
                                criteria.andNotLike(property, value + "%");
                            } else if (operatorType.equals(QueryOperator.Type.SUFFIX)) {
                                criteria.andLike(property, "%" + value);
                            } else if (operatorType.equals(QueryOperator.Type.NOT_SUFFIX)) {
                                criteria.andNotLike(property, "%" + value);
                            } else if (operatorType.equals(QueryOperator.Type.IN)) {
                                // The value must be Iterable, otherwise the cast throws and the
                                // query fails with SYSTEM_ERROR.
                                criteria.andIn(property, (Iterable<?>) value);
                            } else if (operatorType.equals(QueryOperator.Type.NOT_IN)) {
                                criteria.andNotIn(property, (Iterable<?>) value);
                            } else if (operatorType.equals(QueryOperator.Type.IN_SET)) {
                                // A separate criteria group holds the OR-ed FIND_IN_SET tests and
                                // is attached with example.and, so the group as a whole is AND-ed
                                // with the main criteria.
                                Example.Criteria findInSetCriteria = example.createCriteria();

                                List valueList = null;
                                // Accepts a single value or a collection: ["a", "b"] on a column
                                // named tags gives FIND_IN_SET('a',tags) OR FIND_IN_SET('b',tags).
                                if (value instanceof Collection) {
                                    valueList = new ArrayList<>((Collection<?>) value);
                                } else {
                                    valueList = Arrays.asList(value);
                                }
                                for (Object v : valueList) {
                                    // The column name is taken from the Example's property map, so
                                    // the property must be mapped on the entity. Each value is
                                    // escaped because it is written straight into the SQL text.
                                    findInSetCriteria.orCondition("FIND_IN_SET('" + escapeSql(v) + "'," + example.getPropertyMap().get(property).getColumn() + ")");
                                }
                                example.and(findInSetCriteria);
                            } else if (operatorType.equals(QueryOperator.Type.EXISTS) || operatorType.equals(QueryOperator.Type.NOT_EXISTS)) {
                                // EXISTS and NOT_EXISTS need the annotation's subquery text;
                                // fillSql puts the field value into it before it is wrapped.
                                AssertUtil.notBlank(queryOperator.subquery(), "缺少子查询语句");

                                String filledSql = fillSql(value, queryOperator.subquery());
                                // With subquery SELECT 1 FROM t WHERE t.pid = {} and value 5, this
                                // adds EXISTS (SELECT 1 FROM t WHERE t.pid = 5), with NOT in front
                                // for NOT_EXISTS.
                                criteria.andCondition((operatorType.equals(QueryOperator.Type.NOT_EXISTS) ? "NOT " : "") + "EXISTS (" + filledSql + ")");
                            } else if (operatorType.equals(QueryOperator.Type.ANY_ITEM)) {
                                // The value is a nested object whose own annotated fields become
                                // one OR-ed group.
                                appendAnyItemCriteria(example, value);
                            } else if (operatorType.equals(QueryOperator.Type.CUSTOM)) {
                                // 自定义表达式，用CUSTOM注解添加
                                AssertUtil.notBlank(queryOperator.expression(), "缺少自定义表达式");

                                // The parentheses keep any OR inside the expression from mixing
                                // with the surrounding AND conditions.
                                String filledSql = fillSql(value, queryOperator.expression());
                                criteria.andCondition("(" + filledSql + ")");
                            }
                        }
                    }
                }
            }

            //处理idList查询条件
            if (CollectionUtils.isNotEmpty(param.getIdList())) {
                // Applied to every param type, including the bare BaseQueryParam from the id-list
                // queries.
                criteria.andIn("id", param.getIdList());
            }

            //处理excludeId查询条件
            if (param.getExcludeId() != null) {
                // A null excludeId leaves every id eligible.
                criteria.andNotEqualTo("id", param.getExcludeId());
            }

            //处理sortItemList排序条件
            List<SortItem> sortItemList = param.getSortItemList();
            if (CollectionUtils.isNotEmpty(sortItemList)) {
                for (SortItem sortItem : sortItemList) {
                    // A blank sort field is skipped with a warning instead of failing the query.
                    if (StringUtils.isBlank(sortItem.getField())) {
                        log.warn("该查询 {} 排序字段为空,自动忽略", param);
                        continue;
                    }

                    Example.OrderBy orderBy = example.orderBy(sortItem.getField());
                    // A blank order defaults to ascending; ASC and DESC are matched
                    // case-insensitively.
                    if (StringUtils.isBlank(sortItem.getOrder())) {
                        orderBy.asc();
                    } else {
                        if (sortItem.getOrder().equalsIgnoreCase("ASC")) {
                            orderBy.asc();
                        } else if (sortItem.getOrder().equalsIgnoreCase("DESC")) {
                            orderBy.desc();
                        } else {
                            log.warn("该查询 {} 排序规则无效,自动忽略", param);
                        }
                    }
                }
            }
            return example;
        } catch (Exception ex) {
            // Any Exception raised while building, including a failed assertion or a failed cast,
            // is logged with its cause and replaced by SYSTEM_ERROR, so callers receive only that
            // generic error.
            log.error(ex.getMessage(), ex);
            throw new BaseException(ErrorEnum.SYSTEM_ERROR.getErrCode(), ErrorEnum.SYSTEM_ERROR.getErrMsg());
        }
    }

    /**
     * 填充SQL内容
     *
     * @param value 填充内容
     * @param sql   sql语句
     * @return 填充后的sql语句
     */
    private static String fillSql(Object value, String sql) {
        // The value is never null here, because getFieldData drops nulls. A primitive or wrapper
        // goes unquoted into every {} of the text, so 5 gives t.pid = 5.
        if (ClassUtils.isPrimitiveOrWrapper(value.getClass())) {
            return sql.replace("{}", String.valueOf(value));
        } else if (value instanceof String) {
            // A String is escaped and quoted: O'Neil becomes 'O''Neil'.
            return sql.replace("{}", "'" + escapeSql(value) + "'");
        } else {
            // Any other object fills named {field} placeholders from its own fields.
            return fillVariable(sql, value);
        }
    }

    /**
     * 转义SQL字符串字面量中的反斜杠和单引号
     *
     * @param value 原始内容
     * @return 转义后的内容
     */
    private static String escapeSql(Object value) {
        // Doubles each backslash and each single quote, so a\'b becomes a\\''b and a quote in the
        // value does not end the literal it is placed in.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 填充变量
     *
     * @param sql   sql语句
     * @param param 变量对象
     * @return 填充后的sql语句
     */
    private static String fillVariable(String sql, Object param) {
        String resultSql = sql;
        // 处理条件语句
        Matcher conditionMatcher = Pattern.compile("<if>(.*?)</if>").matcher(sql);
        while (conditionMatcher.find()) {
            String condition = conditionMatcher.group(1);
            String replaceCondition = condition;
            // 提取条件语句中的字段
            Matcher fieldMatcher = Pattern.compile("\\{(.*?)\\}").matcher(condition);
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            // Collects every {name} in the block along with its value read from the param object;
            // a name with no matching field fails the assertion.
            while (fieldMatcher.find()) {
                String fieldName = fieldMatcher.group(1);
                Field field = ClassUtil.getAccessibleField(param.getClass(), fieldName);
                AssertUtil.notNull(field, "缺少字段[" + fieldName + "]");
                fieldMap.put(fieldName, ClassUtil.getFieldValue(field, param));
            }
            // 如果字段内容里有空值，则移除该语句 否则 替换字段 {xxx} 的内容为对象的实际值
            if (fieldMap.containsValue(null)) {
                // A single null field drops the whole block: with y null, a = {x}<if> AND b =
                // {y}</if> keeps only a = {x} for the next step.
                replaceCondition = "";
            } else {
                for (Iterator<Map.Entry<String, Object>> fieldIterator = fieldMap.entrySet().iterator(); fieldIterator.hasNext(); ) {
                    Map.Entry<String, Object> fieldEntry = fieldIterator.next();
                    // quoteReplacement keeps a $ or a backslash in a value from being read by
                    // replaceAll as a group reference.
                    replaceCondition = replaceCondition.replaceAll("\\{" + fieldEntry.getKey() + "\\}", Matcher.quoteReplacement(formatVariable(fieldEntry.getValue())));
                }
            }
            // Replaces the full match, tags included, by searching resultSql for its literal text,
            // while the matcher keeps scanning the unchanged original sql.
            resultSql = resultSql.replace(conditionMatcher.group(0), replaceCondition);
        }

        // 处理所有字段
        Matcher fieldMatcher = Pattern.compile("\\{(.*?)\\}").matcher(resultSql);
        while (fieldMatcher.find()) {
            String fieldName = fieldMatcher.group(1);
            Field field = ClassUtil.getAccessibleField(param.getClass(), fieldName);
            AssertUtil.notNull(field, "缺少字段[" + fieldName + "]");
            Object fieldValue = ClassUtil.getFieldValue(field, param);
            AssertUtil.notNull(fieldValue, "字段[" + fieldName + "]缺少参数值");
            // The matcher stays bound to the text it started on, so text substituted here is not
            // scanned again; replaceAll replaces every occurrence of the name in one call.
            resultSql = resultSql.replaceAll("\\{" + fieldName + "\\}", Matcher.quoteReplacement(formatVariable(fieldValue)));
        }
        return resultSql;
    }

    /**
     * 格式化变量值，数值和布尔值原样输出，其他内容转义
     *
     * @param value 变量值
     * @return 格式化后的内容
     */
    private static String formatVariable(Object value) {
        // Numbers and booleans go in as they are; anything else is escaped but not quoted, so the
        // template must supply its own quotes, as in b = '{y}'.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return escapeSql(value);
    }

    /**
     * 查询对象各字段的条件使用OR进行连接
     */
    private void appendAnyItemCriteria(Example example, Object subParam) throws IllegalAccessException {
        // Uses the runtime class of the nested object, unlike buildExample, but still reads only
        // its declared fields.
        Class subClass = subParam.getClass();
        AssertUtil.isFalse(ClassUtils.isPrimitiveOrWrapper(subClass) || subParam instanceof String, "ANY_ITEM查询对象类型错误");
        Field[] subFields = subClass.getDeclaredFields();

        // A fresh criteria group that is attached only at the end, with its conditions OR-ed: name
        // LIKE "a" and code EQ "b" give (name LIKE '%a%' OR code = 'b').
        Example.Criteria criteria = example.createCriteria();
        for (Field subField : subFields) {
            FieldData subFieldData = getFieldData(subField, subParam);
            if (subFieldData != null) {
                QueryOperator.Type operatorType = subFieldData.getOperatorType();
                String property = subFieldData.getProperty();
                Object value = subFieldData.getValue();

                // Only the comparison, LIKE-family, IN and NOT_IN types are handled here; a nested
                // field marked MULTI_LIKE, IN_SET, EXISTS, CUSTOM or ANY_ITEM adds nothing.
                if (operatorType.equals(QueryOperator.Type.EQ)) {
                    criteria.orEqualTo(property, value);
                } else if (operatorType.equals(QueryOperator.Type.NE)) {
                    criteria.orNotEqualTo(property, value);
                } else if (operatorType.equals(QueryOperator.Type.GT)) {
                    criteria.orGreaterThan(property, value);
                } else if (operatorType.equals(QueryOperator.Type.GTE)) {
                    criteria.orGreaterThanOrEqualTo(property, value);
                } else if (operatorType.equals(QueryOperator.Type.LT)) {
                    criteria.orLessThan(property, value);
                } else if (operatorType.equals(QueryOperator.Type.LTE)) {
                    criteria.orLessThanOrEqualTo(property, value);
                } else if (operatorType.equals(QueryOperator.Type.LIKE)) {
                    criteria.orLike(property, "%" + value + "%");
                } else if (operatorType.equals(QueryOperator.Type.NOT_LIKE)) {
                    criteria.orNotLike(property, "%" + value + "%");
                } else if (operatorType.equals(QueryOperator.Type.PREFIX)) {
                    criteria.orLike(property, value + "%");
                } else if (operatorType.equals(QueryOperator.Type.NOT_PREFIX)) {
                    criteria.orNotLike(property, value + "%");
                } else if (operatorType.equals(QueryOperator.Type.SUFFIX)) {
                    criteria.orLike(property, "%" + value);
                } else if (operatorType.equals(QueryOperator.Type.NOT_SUFFIX)) {
                    criteria.orNotLike(property, "%" + value);
                } else if (operatorType.equals(QueryOperator.Type.IN)) {
                    criteria.orIn(property, (Iterable<?>) value);
                } else if (operatorType.equals(QueryOperator.Type.NOT_IN)) {
                    criteria.orNotIn(property, (Iterable<?>) value);
                }
            }
        }
        // isValid is false when no nested field produced a condition, so an object with every
        // field null adds no empty group.
        if (criteria.isValid()) {
            example.and(criteria);
        }
    }

    /**
     * 唯一性校验
     *
     * @param param 参数
     * @param type  参数类型
     */
    private void checkUnique(Object param, String type) {
        try {
            // This local clazz is the param class; this.clazz below stays the entity class used
            // for the Example.
            Class clazz = getParamClass(type);
            // getAnnotationsByType also unpacks repeated @Unique annotations, and each one is an
            // independent check with its own message.
            Annotation[] uniqueAnnotations = clazz.getAnnotationsByType(Unique.class);
            for (Annotation uniqueAnnotation : uniqueAnnotations) {
                Unique unique = (Unique) uniqueAnnotation;

                Example example = new Example(this.clazz);
                Example.Criteria criteria = example.createCriteria();
                boolean containEmpty = false;
                // Each listed name is read as a param field and also used as an entity property,
                // so both classes need it under the same name.
                for (String field : unique.fields()) {
                    Object value = ClassUtil.getFieldValue(ClassUtil.getAccessibleField(clazz, field), param);
                    // 有一个为空则跳过唯一性校验
                    if ((value instanceof String && StringUtils.isBlank((String) value)) || Objects.isNull(value)) {
                        // A single null or blank value skips the whole rule, so a partly filled
                        // field group is never checked.
                        containEmpty = true;
                        break;
                    }
                    criteria.andEqualTo(field, value);
                }

                if (!containEmpty) {
                    if (type.equals("UpdateParam")) {
                        // Update checks leave out the row's own id: name "a", tenantId 7 and id 3
                        // count the rows where name = 'a' AND tenantId = 7 AND id <> 3.
                        criteria.andNotEqualTo("id", ClassUtil.getFieldValue(ClassUtil.getAccessibleField(clazz, "id"), param));
                    }
                    // Any matching row fails the assertion with the annotation's message.
                    AssertUtil.isTrue(dao.count(example) == 0, unique.message());
                }
            }
        } catch (ClassNotFoundException ex) {
            // Only a missing param class becomes SYSTEM_ERROR here; other exceptions pass through
            // with their own type.
            log.error(ex.getMessage(), ex);
            throw new BaseException(ErrorEnum.SYSTEM_ERROR.getErrCode(), ErrorEnum.SYSTEM_ERROR.getErrMsg());
        }
    }

    /**
     * 获取参数对应的class对象
     *
     * @param paramType 参数类型
     * @return 参数对应的class对象
     */
    private Class getParamClass(String paramType) throws ClassNotFoundException {
        String entityPkgName = clazz.getPackage().getName();
        // Drops the last 6 characters of the entity package, which fits a final "entity" segment.
        // For example, com.zalriza.boot.entity.Order becomes
        // com.zalriza.boot.param.order.OrderQueryParam. Param classes that do not follow this
        // layout cause ClassNotFoundException.
        String paramPkgName = entityPkgName.substring(0, entityPkgName.length() - 6) + "param." + clazz.getSimpleName().toLowerCase();
        // The whole simple name is lowercased, so OrderItem is looked up as
        // com.zalriza.boot.param.orderitem.OrderItemCreateParam.
        String paramClassName = paramPkgName + "." + clazz.getSimpleName() + paramType;
        // Loaded through the entity class's loader, so the param classes must be visible to it.
        return clazz.getClassLoader().loadClass(paramClassName);
    }

    /**
     * 从字段中获取构建查询条件需要的值
     *
     * @param field  字段
     * @param object 字段所属对象
     * @return 字段数据
     */
    private FieldData getFieldData(Field field, Object object) throws IllegalAccessException {
        QueryOperator queryOperator = field.getAnnotation(QueryOperator.class);
        if (queryOperator == null) {
            return null;
        }

        // setAccessible lets private param fields be read. Only null is dropped: an empty string
        // still yields FieldData, so LIKE on "" gives '%%'.
        field.setAccessible(true);
        Object value = field.get(object);
        if (Objects.isNull(value)) {
            return null;
        }

        // A blank field attribute means the entity property has the same name as the Java field.
        String property = StringUtils.defaultIfBlank(queryOperator.field(), field.getName());
        // Only one of type and value is set, the other keeps its default EQ (@AliasFor is not
        // applied by plain reflection), so the one that is not EQ is the operator.
        QueryOperator.Type operatorType = queryOperator.type() != QueryOperator.Type.EQ
                ? queryOperator.type() : queryOperator.value();
        return new FieldData(queryOperator, operatorType, property, value);
    }

    /**
     * Bundles the annotation, the resolved operator, the target property and the non-null value
     * for one field; Lombok generates the getters and the all-arguments constructor used above.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class FieldData {
        /**
         * Kept so that EXISTS and CUSTOM can read the annotation's subquery and expression
         * attributes.
         */
        private QueryOperator queryOperator;
        private QueryOperator.Type operatorType;
        private String property;
        private Object value;
    }
}
