/*
 * Converts between persisted entities and business objects: entities become Bo singly or by list,
 * and create, update and query parameters each become an entity.
 */
package com.zalriza.boot.mapper;

import com.zalriza.boot.param.BaseQueryParam;

import java.util.List;

/**
 * @Description:实体类转换
 */
public interface BaseEntityMapper<
        Entity,
        Bo,
        CreateParam,
        UpdateParam,
        QueryParam extends BaseQueryParam> {
    Bo entityToBo(Entity entity);

    List<Bo> entityToBo(List<Entity> entityList);

    Entity paramToCreateEntity(CreateParam createParam);

    Entity paramToUpdateEntity(UpdateParam updateParam);

    Entity paramToQueryEntity(QueryParam queryParam);
}
