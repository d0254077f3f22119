/*
 * Entity for the tenant_item table: a tenant-scoped base entity plus a name column.
 */
package com.zalriza.boot.tenant.entity;

import com.zalriza.boot.entity.BaseTenantEntity;

import lombok.Getter;
import lombok.Setter;

/** Table tenant_item (created by TenantTest). */
@Getter
@Setter
public class TenantItem extends BaseTenantEntity {
    private String name;
}
