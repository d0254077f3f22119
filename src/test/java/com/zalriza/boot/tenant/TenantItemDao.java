package com.zalriza.boot.tenant;

import com.zalriza.boot.dao.BaseDao;
import com.zalriza.boot.entity.BaseEntity;
import com.zalriza.boot.tenant.entity.TenantItem;

import java.util.List;

import javax.persistence.Table;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * A tenant DAO by its entity, physicalSelect left out of tenancy.
 */
@Mapper
@TenantIgnore(methods = "physicalSelect")
public interface TenantItemDao extends BaseDao<TenantItem> {

    /**
     * A tenant DAO by its annotation: its entity is no tenant entity.
     */
    @Mapper
    @TenantDao
    interface Marked extends BaseDao<Row> {
        @Select("SELECT t1.name FROM tenant_item t1 ORDER BY t1.name")
        List<String> names();
    }

    @Table(name = "tenant_item")
    class Row extends BaseEntity {
    }
}
