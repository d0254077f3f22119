package com.zalriza.boot.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户实体基类, 列 tenant_id
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseTenantEntity extends BaseEntity {
    private Long tenantId;
}
