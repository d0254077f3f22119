/*
 * Tests tenant handling at two layers: the web layer's tenant header checks, and the SQL tenant
 * filter applied through TenantItemService and TenantItemDao. The header test expects error codes
 * for a missing, non-numeric or negative tenant, and for tenant 8 sent with a token of user 7. The
 * SQL test builds tenant_item itself and sets the tenant through TenantContext. It shows that each
 * tenant reads, updates and deletes only its own rows unless TenantIgnore or TenantContext.all
 * lifts the filter. Its finally block clears the context so the tenant does not carry into other
 * tests.
 */
package com.zalriza.boot.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.zalriza.boot.TokenTenantTestBase;
import com.zalriza.boot.bean.JwtUser;
import com.zalriza.boot.component.TokenComponent;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.IdParam;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.tenant.param.tenantitem.TenantItemCreateParam;
import com.zalriza.boot.tenant.param.tenantitem.TenantItemUpdateParam;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

class TenantTest extends TokenTenantTestBase {

    @Autowired
    private TokenComponent tokenComponent;
    @Autowired
    private TenantItemService service;
    @Autowired
    private TenantItemDao.Marked markedDao;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void tenantHeaderChecked() throws Exception {
        // null sends no header, abc is no number and -1 is below zero; each is refused with
        // TENANT_REQUIRED.
        for (String bad : new String[]{null, "abc", "-1"}) {
            me("/me", null, bad).andExpect(jsonPath("$.code").value(ErrorEnum.TENANT_REQUIRED.getErrCode()));
        }
        // A valid tenant is enough without any login.
        me("/me", null, "5").andExpect(content().string("anonymous@5"));
        JwtUser alice = new JwtUser(7L, 1, "alice");
        String token = tokenComponent.generateJwtToken(alice);
        // User 7's token with tenant 8 is refused as TENANT_UNMATCHED, while tenant 7 below is
        // accepted.
        me("/me", token, "8").andExpect(jsonPath("$.code").value(ErrorEnum.TENANT_UNMATCHED.getErrCode()));
        me("/me", token, "7").andExpect(content().string("7:alice@7"));
        // excluded paths need no tenant; the tenant of the last request was cleared after it
        me("/open/me", token, null).andExpect(content().string("7:alice@null"));
        me("/docs/me", null, null).andExpect(content().string("anonymous@null"));
        // an error on an excluded path is answered by the error controller, which needs no tenant
        assertThat(rest.getForEntity("/open/no-such-path", String.class).getBody()).startsWith("{\"code\":404,");
        // Ends alice's token so its Redis key does not outlive the test.
        tokenComponent.kickUser(alice);
    }

    @Test
    void tenantSqlThroughBaseService() {
        // Dropping first lets the CREATE succeed when a table from an earlier run is left.
        jdbc.execute("DROP TABLE IF EXISTS tenant_item");
        jdbc.execute("CREATE TABLE tenant_item (id BIGINT PRIMARY KEY, tenant_id BIGINT, name VARCHAR(50), sort INT, version BIGINT,"
                + " create_by BIGINT, create_time DATETIME, update_by BIGINT, update_time DATETIME, delete_by BIGINT, delete_stamp BIGINT NOT NULL)");
        try {
            // With no tenant set, create fails; the row check below shows no row named none was
            // written.
            assertThatThrownBy(() -> service.create(new TenantItemCreateParam("none"))).hasMessageContaining("缺少租户ID");
            TenantContext.set(1L);
            long a = service.create(new TenantItemCreateParam("a"));
            service.create(new TenantItemCreateParam("a2"));
            TenantContext.set(2L);
            long b = service.create(new TenantItemCreateParam("b"));
            // Ordered by name, a, a2 and b give tenants 1, 1 and 2.
            assertThat(jdbc.queryForList("SELECT tenant_id FROM tenant_item ORDER BY name", Long.class)).containsExactly(1L, 1L, 2L);
            // tenant 2 sees, changes and deletes only its own rows
            assertThat(service.queryAll()).extracting(TenantItemService.Bo::getName).containsExactly("b");
            // Row a belongs to tenant 1, so under tenant 2 a read returns null and the update and
            // both deletes below report false.
            assertThat(service.query(new IdParam(a))).isNull();
            assertThat(service.count(new BaseQueryParam())).isEqualTo(1);
            PageData<TenantItemService.Bo> page = service.queryPage(new BaseQueryParam());
            assertThat(page.getTotalCount()).isEqualTo(1L);
            assertThat(page.getDataList()).extracting(TenantItemService.Bo::getId).containsExactly(b);
            assertThat(service.update(new TenantItemUpdateParam(a, 0L, "x"))).isFalse();
            assertThat(service.delete(new IdParam(a))).isFalse();
            assertThat(service.physicalDelete(new IdParam(a))).isFalse();
            // The Marked DAO's entity is no tenant entity, yet both its inherited selectAll and
            // its hand-written names() see only tenant 2's row.
            assertThat(markedDao.selectAll()).extracting(TenantItemDao.Row::getId).containsExactly(b);
            assertThat(markedDao.names()).containsExactly("b");
            // @TenantIgnore: methods of the DAO, and a service method (its end restores tenancy)
            assertThat(service.physicalQuery(new IdParam(a)).getName()).isEqualTo("a");
            assertThat(service.queryAllTenants()).hasSize(3);
            // After queryAllTenants returns, tenant 2's filter is back and one row is seen.
            assertThat(service.queryAll()).hasSize(1);
            // all() lifts the filter for the whole context, not for one call, so queryAll sees
            // three rows until the tenant is set again.
            TenantContext.all();
            assertThat(service.queryAll()).hasSize(3);
            TenantContext.set(1L);
            // Version 0 matches the fresh row; the updateRaw call below passes version 1.
            assertThat(service.update(new TenantItemUpdateParam(a, 0L, "x"))).isTrue();
            // updateRaw writes every field but keeps the row in its tenant
            assertThat(service.updateRaw(new TenantItemUpdateParam(a, 1L, "y"))).isTrue();
            assertThat(service.query(new IdParam(a)).getName()).isEqualTo("y");
            assertThat(service.delete(new IdParam(a))).isTrue();
        } finally {
            // Clearing in finally stops the tenant from carrying over into other tests on this
            // thread.
            TenantContext.clear();
        }
    }
}
