/*
 * Declares the generic service contract for one entity type: creating, updating, sorting,
 * deleting, recovering and querying, with results returned as Bo objects, lists, pages, counts or
 * existence flags. The type parameters tie together the entity, its Bo view and the parameter type
 * each operation accepts. Create, update and updateRaw each come in a plain form and a form that
 * also takes a callback. The callback's before and after hooks receive the entity. The shown
 * contract leaves the implementation to decide how ids, deletion and the physical variants are
 * handled.
 */
package com.zalriza.boot.service;

import com.zalriza.boot.bo.BaseBo;
import com.zalriza.boot.entity.BaseEntity;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.DeleteParam;
import com.zalriza.boot.param.IdListParam;
import com.zalriza.boot.param.IdParam;
import com.zalriza.boot.param.SortUpdateParam;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.service.callback.EntityCreateCallback;
import com.zalriza.boot.service.callback.EntityUpdateCallback;

import java.util.List;

public interface BaseService<Entity extends BaseEntity, Bo extends BaseBo,
        CreateParam, UpdateParam, QueryParam extends BaseQueryParam> {

    long create(CreateParam createParam);

    long create(CreateParam createParam, EntityCreateCallback createCallback);

    boolean update(UpdateParam updateParam);

    boolean update(UpdateParam updateParam, EntityUpdateCallback updateCallback);

    boolean updateRaw(UpdateParam updateParam);

    boolean updateRaw(UpdateParam updateParam, EntityUpdateCallback updateCallback);

    boolean updateSort(SortUpdateParam sortUpdateParam);

    boolean delete(IdParam idParam);

    boolean delete(DeleteParam deleteParam);

    boolean physicalDelete(IdParam idParam);

    boolean recover(IdParam idParam);

    Bo query(IdParam idParam);

    Bo physicalQuery(IdParam idParam);

    Bo queryOne(QueryParam queryParam);

    Bo queryFirst(QueryParam queryParam);

    List<Bo> queryAll();

    List<Bo> queryList(IdListParam idListParam);

    List<Bo> physicalQueryList(IdListParam idListParam);

    List<Bo> queryList(QueryParam queryParam);

    List<Bo> physicalQueryList(QueryParam queryParam);

    PageData<Bo> queryPage(QueryParam queryParam);

    int count(QueryParam queryParam);

    boolean exist(QueryParam queryParam);
}
