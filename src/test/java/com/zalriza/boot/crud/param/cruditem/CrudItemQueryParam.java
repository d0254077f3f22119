/*
 * Query parameter for crud items whose fields each bind one filter operator to a column, given
 * through field when the Java name differs from the column. Fields with a subquery put their value
 * at {} inside an EXISTS or NOT EXISTS clause that refers to the outer row as t1. CUSTOM fields do
 * the same inside a raw expression. The nested AnyItem groups its own annotated fields under
 * ANY_ITEM.
 */
package com.zalriza.boot.crud.param.cruditem;

import static com.zalriza.boot.param.annotation.QueryOperator.Type.*;

import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.annotation.QueryOperator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/** One field per operator; some set value (the shorthand), some type. */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class CrudItemQueryParam extends BaseQueryParam {
    /**
     * No field is given, so the Java name code is also the column filtered.
     */
    @QueryOperator
    private String code;
    /**
     * Bound to the amount column with no operator type named.
     */
    @QueryOperator(field = "amount")
    private Integer amountEq;
    @QueryOperator(value = NE, field = "amount")
    private Integer amountNe;
    @QueryOperator(type = GT, field = "amount")
    private Integer amountGt;
    @QueryOperator(value = GTE, field = "amount")
    private Integer amountGte;
    @QueryOperator(type = LT, field = "amount")
    private Integer amountLt;
    @QueryOperator(value = LTE, field = "amount")
    private Integer amountLte;
    @QueryOperator(value = LIKE, field = "name")
    private String nameLike;
    @QueryOperator(type = NOT_LIKE, field = "name")
    private String nameNotLike;
    /**
     * A list of patterns for the name column.
     */
    @QueryOperator(value = MULTI_LIKE, field = "name")
    private List<String> nameMultiLike;
    @QueryOperator(type = PREFIX, field = "name")
    private String namePrefix;
    @QueryOperator(value = NOT_PREFIX, field = "name")
    private String nameNotPrefix;
    @QueryOperator(type = SUFFIX, field = "name")
    private String nameSuffix;
    @QueryOperator(value = NOT_SUFFIX, field = "name")
    private String nameNotSuffix;
    @QueryOperator(value = IN, field = "code")
    private List<String> codeIn;
    @QueryOperator(type = NOT_IN, field = "code")
    private List<String> codeNotIn;
    /**
     * Declared as Object rather than a typed list.
     */
    @QueryOperator(value = IN_SET, field = "labels")
    private Object labelsIn;
    /**
     * The subquery links the tag table to the outer row through t1.id, and the field value fills
     * {}.
     */
    @QueryOperator(value = EXISTS, subquery = "SELECT 1 FROM crud_item_tag g WHERE g.item_id = t1.id AND g.tag = {}")
    private String tag;
    @QueryOperator(type = NOT_EXISTS, subquery = "SELECT 1 FROM crud_item_tag g WHERE g.item_id = t1.id AND g.tag = {}")
    private String noTag;
    @QueryOperator(ANY_ITEM)
    private AnyItem anyItem;
    /**
     * The bound value sits beside a fixed literal, so a row can match by amount or by code c3.
     */
    @QueryOperator(type = CUSTOM, expression = "amount = {} OR code = 'c3'")
    private Integer amountOrC3;
    @QueryOperator(type = CUSTOM, expression = "name = {}")
    private String customName;

    /**
     * Its two fields are applied together under the ANY_ITEM operator of the outer field.
     */
    @AllArgsConstructor
    public static class AnyItem {
        @QueryOperator
        private String code;
        @QueryOperator(type = GT, field = "amount")
        private Integer amountGt;
    }
}
