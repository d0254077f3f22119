package com.zalriza.boot.entity;

import javax.persistence.Column;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户实体基类, 列 tenant_id: 插入时由 TenantPlugin 填入, 更新不改
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseTenantEntity extends BaseEntity {
    @Column(updatable = false)
    private Long tenantId;
}
