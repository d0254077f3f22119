/*
 * Update parameter carrying the row id, the version to match, and the new name.
 */
package com.zalriza.boot.tenant.param.tenantitem;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TenantItemUpdateParam {
    private Long id;
    private Long version;
    private String name;
}
