package com.zalriza.boot.crud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.StackTestApplication;
import com.zalriza.boot.bean.SortItem;
import com.zalriza.boot.crud.entity.CrudItem;
import com.zalriza.boot.crud.param.cruditem.CrudItemCreateParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemQueryParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemUpdateParam;
import com.zalriza.boot.param.DeleteParam;
import com.zalriza.boot.param.IdListParam;
import com.zalriza.boot.param.IdParam;
import com.zalriza.boot.param.SortUpdateParam;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.service.callback.EntityCreateCallback;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = StackTestApplication.class)
class CrudItemServiceTest {

    @Autowired
    private CrudItemService service;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void createTables() {
        jdbc.execute("DROP TABLE IF EXISTS crud_item");
        jdbc.execute("CREATE TABLE crud_item (id BIGINT PRIMARY KEY, name VARCHAR(50), code VARCHAR(20), amount INT,"
                + " labels VARCHAR(50), sort INT, version BIGINT, create_by BIGINT, create_time DATETIME, update_by BIGINT,"
                + " update_time DATETIME, delete_by BIGINT, delete_stamp BIGINT NOT NULL)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS crud_item_tag (item_id BIGINT, tag VARCHAR(20))");
        jdbc.execute("DELETE FROM crud_item_tag");
    }

    private long add(String name, String code, Integer amount, String labels) {
        return service.create(new CrudItemCreateParam(name, code, amount, labels));
    }

    private Long stamp(long id) {
        return jdbc.queryForObject("SELECT delete_stamp FROM crud_item WHERE id = ?", Long.class, id);
    }

    @Test
    void createChecksUniqueRunsCallbacksAndFillsStartValues() {
        long id = service.create(new CrudItemCreateParam("apple", "a1", 10, null), new EntityCreateCallback<CrudItem>() {
            public void beforeCreate(CrudItem entity) {
                entity.setSort(7);
            }
        });
        CrudItemBo bo = service.query(new IdParam(id));
        assertThat(bo.getName()).isEqualTo("apple");
        assertThat(bo.getSort()).isEqualTo(7);
        assertThat(bo.getVersion()).isZero();
        assertThat(bo.getCreateTime()).isNotNull().isEqualTo(bo.getUpdateTime());
        assertThat(stamp(id)).isZero();

        assertThatThrownBy(() -> add("other", "a1", 1, null)).hasMessage("编码已存在");
        // afterCreate failing rolls the insert back
        assertThatThrownBy(() -> service.create(new CrudItemCreateParam("x", "x1", 1, null), new EntityCreateCallback<CrudItem>() {
            public void afterCreate(CrudItem entity) {
                throw new IllegalStateException("after");
            }
        })).hasMessage("after");
        assertThat(service.queryAll()).extracting(CrudItemBo::getCode).containsExactly("a1");
    }

    @Test
    void updatesNeedTheCurrentVersionAndIncrementIt() {
        long id = add("apple", "a1", 10, "red");
        add("banana", "b2", 20, null);
        CrudItemBo created = service.query(new IdParam(id));

        assertThat(service.update(new CrudItemUpdateParam(id, 0L, "apple2", null, null))).isTrue();
        CrudItemBo bo = service.query(new IdParam(id));
        assertThat(bo).extracting(CrudItemBo::getName, CrudItemBo::getAmount, CrudItemBo::getLabels, CrudItemBo::getVersion)
                .containsExactly("apple2", 10, "red", 1L);
        assertThat(service.update(new CrudItemUpdateParam(id, 0L, "stale", null, null))).isFalse();
        assertThatThrownBy(() -> service.update(new CrudItemUpdateParam(id, null, "x", null, null))).hasStackTraceContaining("当前版本号为空");
        assertThatThrownBy(() -> service.update(new CrudItemUpdateParam(id, 1L, null, "b2", null))).hasMessage("编码已存在");

        // updateRaw writes null fields too, but keeps creation and delete columns
        assertThat(service.updateRaw(new CrudItemUpdateParam(id, 1L, "apple3", "a1", null))).isTrue();
        assertThat(service.updateRaw(new CrudItemUpdateParam(id, 1L, "stale", "a1", null))).isFalse();
        bo = service.query(new IdParam(id));
        assertThat(bo).extracting(CrudItemBo::getName, CrudItemBo::getAmount, CrudItemBo::getLabels, CrudItemBo::getVersion)
                .containsExactly("apple3", null, null, 2L);
        assertThat(bo.getCreateTime()).isEqualTo(created.getCreateTime());
        assertThat(bo.getUpdateTime()).isNotNull();
        assertThat(stamp(id)).isZero();

        assertThat(service.updateSort(new SortUpdateParam(id, 5))).isTrue();
        assertThat(service.query(new IdParam(id)).getSort()).isEqualTo(5);
    }

    @Test
    void deleteIsLogicalRecoverUndoesItPhysicalDeleteRemoves() {
        long a = add("apple", "a1", 10, null);
        long b = add("banana", "b2", 20, null);

        assertThat(service.delete(new IdParam(a))).isTrue();
        assertThat(service.query(new IdParam(a))).isNull();
        assertThat(service.physicalQuery(new IdParam(a)).getCode()).isEqualTo("a1");
        assertThat(stamp(a)).isPositive();
        assertThat(service.delete(new IdParam(a))).isFalse();
        // a deleted row does not count for @Unique
        long a2 = add("apple again", "a1", 11, null);

        assertThat(service.delete(new DeleteParam(b, 99L))).isTrue();
        assertThat(jdbc.queryForObject("SELECT delete_by FROM crud_item WHERE id = ?", Long.class, b)).isEqualTo(99L);

        assertThat(service.recover(new IdParam(b))).isTrue();
        assertThat(service.query(new IdParam(b)).getCode()).isEqualTo("b2");
        assertThat(stamp(b)).isZero();

        assertThat(service.physicalDelete(new IdParam(a))).isTrue();
        assertThat(service.physicalQuery(new IdParam(a))).isNull();
        assertThat(service.queryAll()).extracting(CrudItemBo::getId).containsExactlyInAnyOrder(a2, b);
    }

    @Test
    void queriesSeeUndeletedRowsAndPhysicalQueriesAll() {
        long a = add("apple", "a1", 10, null);
        long b = add("banana", "b2", 20, null);
        long c = add("cherry", "c3", 30, null);
        service.delete(new IdParam(c));

        assertThat(service.queryAll()).hasSize(2);
        assertThat(service.queryOne(param(q -> q.setCode("b2"))).getId()).isEqualTo(b);
        assertThat(service.queryFirst(param(q -> q.appendSortItem(new SortItem("amount", "DESC")))).getId()).isEqualTo(b);
        assertThat(service.queryList(new IdListParam(Arrays.asList(b, c, a)))).extracting(CrudItemBo::getId).containsExactly(b, a);
        assertThat(service.physicalQueryList(new IdListParam(Arrays.asList(c, a)))).extracting(CrudItemBo::getId).containsExactly(c, a);
        assertThat(service.physicalQueryList(param(q -> q.setAmountGt(15)))).extracting(CrudItemBo::getId).containsExactlyInAnyOrder(b, c);
        assertThat(service.count(param(q -> { }))).isEqualTo(2);
        assertThat(service.exist(param(q -> q.setCode("a1")))).isTrue();
        assertThat(service.exist(param(q -> q.setCode("c3")))).isFalse();

        PageData<CrudItemBo> page = service.queryPage(param(q -> {
            q.setPageNum(2);
            q.setPageSize(1);
            q.appendSortItem(new SortItem("amount", "ASC"));
        }));
        assertThat(page).extracting(PageData::getPageNum, PageData::getPageSize, PageData::getTotalCount, PageData::getTotalPage)
                .containsExactly(2, 1, 2L, 2);
        assertThat(page.getDataList()).extracting(CrudItemBo::getId).containsExactly(b);
        // a builder-built param keeps the default page number and size
        page = service.queryPage(CrudItemQueryParam.builder().build());
        assertThat(page).extracting(PageData::getPageNum, PageData::getPageSize, PageData::getTotalCount).containsExactly(1, 10, 2L);
        // and takes sort items appended after it is built
        CrudItemQueryParam built = CrudItemQueryParam.builder().build();
        built.appendSortItem(new SortItem("amount", "DESC"));
        assertThat(service.queryFirst(built).getId()).isEqualTo(b);
        // a query that fails while it is built leaves no paging behind for the next one
        assertThatThrownBy(() -> service.queryPage(param(q -> {
            q.setPageSize(1);
            q.appendSortItem(new SortItem("unknown", "ASC"));
        })));
        assertThatThrownBy(() -> service.queryFirst(param(q -> q.appendSortItem(new SortItem("unknown", "ASC")))));
        assertThat(service.queryAll()).hasSize(2);
    }

    private static CrudItemQueryParam param(Consumer<CrudItemQueryParam> setup) {
        CrudItemQueryParam param = new CrudItemQueryParam();
        setup.accept(param);
        return param;
    }

    private List<String> codes(Consumer<CrudItemQueryParam> setup) {
        return service.queryList(param(setup)).stream().map(CrudItemBo::getCode).sorted().collect(Collectors.toList());
    }

    @Test
    void queryListAppliesEveryQueryOperator() {
        long a = add("apple pie", "a1", 10, "red,sweet");
        add("banana split", "b2", 20, "yellow,sweet");
        long c = add("cherry tart", "c3", 30, "red");
        jdbc.update("INSERT INTO crud_item_tag VALUES (?, 'fruit'), (?, 'fruit')", a, c);

        // comparisons
        assertThat(codes(q -> q.setAmountEq(20))).containsExactly("b2");
        assertThat(codes(q -> q.setAmountNe(20))).containsExactly("a1", "c3");
        assertThat(codes(q -> q.setAmountGt(10))).containsExactly("b2", "c3");
        assertThat(codes(q -> { q.setAmountGte(20); q.setAmountLt(30); })).containsExactly("b2");
        assertThat(codes(q -> q.setAmountLte(10))).containsExactly("a1");
        assertThat(codes(q -> q.setCode("c3"))).containsExactly("c3");
        // LIKE family
        assertThat(codes(q -> q.setNameLike("an"))).containsExactly("b2");
        assertThat(codes(q -> q.setNameNotLike("an"))).containsExactly("a1", "c3");
        assertThat(codes(q -> q.setNameMultiLike(Arrays.asList("an", "split")))).containsExactly("b2");
        assertThat(codes(q -> q.setNameMultiLike(Arrays.asList("an", "pie")))).isEmpty();
        assertThat(codes(q -> q.setNamePrefix("ch"))).containsExactly("c3");
        assertThat(codes(q -> q.setNameNotPrefix("ch"))).containsExactly("a1", "b2");
        assertThat(codes(q -> q.setNameSuffix("pie"))).containsExactly("a1");
        assertThat(codes(q -> q.setNameNotSuffix("pie"))).containsExactly("b2", "c3");
        // IN / NOT_IN
        assertThat(codes(q -> q.setCodeIn(Arrays.asList("a1", "c3")))).containsExactly("a1", "c3");
        assertThat(codes(q -> q.setCodeNotIn(Arrays.asList("a1")))).containsExactly("b2", "c3");
        // IN_SET: one value or any of several, the group ANDed with the other conditions
        assertThat(codes(q -> q.setLabelsIn("sweet"))).containsExactly("a1", "b2");
        assertThat(codes(q -> { q.setLabelsIn(Arrays.asList("yellow", "red")); q.setAmountGt(10); })).containsExactly("b2", "c3");
        // EXISTS / NOT_EXISTS, the subquery refers to the row through t1
        assertThat(codes(q -> q.setTag("fruit"))).containsExactly("a1", "c3");
        assertThat(codes(q -> q.setNoTag("fruit"))).containsExactly("b2");
        assertThat(codes(q -> q.setTag("it's"))).isEmpty();
        // ANY_ITEM: its fields ORed, the group ANDed with the rest
        assertThat(codes(q -> q.setAnyItem(new CrudItemQueryParam.AnyItem("a1", 25)))).containsExactly("a1", "c3");
        assertThat(codes(q -> { q.setAnyItem(new CrudItemQueryParam.AnyItem("a1", 25)); q.setAmountLt(30); })).containsExactly("a1");
        // CUSTOM, an OR inside the expression stays one condition
        assertThat(codes(q -> { q.setAmountOrC3(10); q.setCodeIn(Arrays.asList("a1", "b2")); })).containsExactly("a1");
        assertThat(codes(q -> q.setCustomName("cherry tart"))).containsExactly("c3");
        // sorting
        assertThat(service.queryList(param(q -> { q.setCodeNotIn(Arrays.asList("a1")); q.appendSortItem(new SortItem("amount", "DESC")); })))
                .extracting(CrudItemBo::getCode).containsExactly("c3", "b2");
    }
}
