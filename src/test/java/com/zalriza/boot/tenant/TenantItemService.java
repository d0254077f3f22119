/*
 * Service for tenant items built on BaseServiceImpl. Its Bo adds tenantId and name to the base
 * view. Its Mapper converts entity, params and Bo by copying same-named properties with Hutool
 * BeanUtil. queryAllTenants runs the inherited queryAll under TenantIgnore, which TenantTest shows
 * returns rows of every tenant, while a plain queryAll afterwards again sees only the current
 * tenant.
 */
package com.zalriza.boot.tenant;

import com.zalriza.boot.bo.BaseBo;
import com.zalriza.boot.mapper.BaseEntityMapper;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.service.impl.BaseServiceImpl;
import com.zalriza.boot.tenant.entity.TenantItem;
import com.zalriza.boot.tenant.param.tenantitem.TenantItemCreateParam;
import com.zalriza.boot.tenant.param.tenantitem.TenantItemUpdateParam;

import cn.hutool.core.bean.BeanUtil;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
public class TenantItemService extends BaseServiceImpl<TenantItem, TenantItemService.Bo, TenantItemCreateParam,
        TenantItemUpdateParam, BaseQueryParam, TenantItemService.Mapper, TenantItemDao> {

    /**
     * The body is identical to queryAll; only the annotation changes which rows come back.
     */
    @TenantIgnore
    public List<Bo> queryAllTenants() {
        return queryAll();
    }

    @Getter
    @Setter
    public static class Bo extends BaseBo {
        /**
         * Exposes the owning tenant of each row.
         */
        private Long tenantId;
        private String name;
    }

    @Component
    public static class Mapper implements BaseEntityMapper<TenantItem, Bo, TenantItemCreateParam, TenantItemUpdateParam, BaseQueryParam> {
        public Bo entityToBo(TenantItem entity) {
            // Copies by property name, so entity fields the Bo lacks are dropped.
            return BeanUtil.copyProperties(entity, Bo.class);
        }

        public List<Bo> entityToBo(List<TenantItem> entityList) {
            return BeanUtil.copyToList(entityList, Bo.class);
        }

        /**
         * tenantId is not in the create param, so the copy leaves it unset on the entity.
         */
        public TenantItem paramToCreateEntity(TenantItemCreateParam param) {
            return BeanUtil.copyProperties(param, TenantItem.class);
        }

        /**
         * Copies id, version and name by name; tenantId, absent from the param, is not set here.
         */
        public TenantItem paramToUpdateEntity(TenantItemUpdateParam param) {
            return BeanUtil.copyProperties(param, TenantItem.class);
        }

        /**
         * Only properties whose names match an entity property are carried over by the copy.
         */
        public TenantItem paramToQueryEntity(BaseQueryParam param) {
            return BeanUtil.copyProperties(param, TenantItem.class);
        }
    }
}
