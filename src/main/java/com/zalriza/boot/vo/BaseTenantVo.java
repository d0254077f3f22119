/*
 * Base view object adding a tenant id; equality also compares the inherited fields.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseTenantVo extends BaseVo {
    @ApiModelProperty("租户ID")
    private Long tenantId;
}
