/*
 * Create parameter carrying only the name; the tenant comes from the context.
 */
package com.zalriza.boot.tenant.param.tenantitem;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TenantItemCreateParam {
    private String name;
}
