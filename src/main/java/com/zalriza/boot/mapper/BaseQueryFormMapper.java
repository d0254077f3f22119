/*
 * Query-only counterpart of the form mapper, turning an IdForm or a query form into the matching
 * parameter object.
 */
package com.zalriza.boot.mapper;

import com.zalriza.boot.form.BaseQueryForm;
import com.zalriza.boot.form.IdForm;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.IdParam;

public interface BaseQueryFormMapper<QueryForm extends BaseQueryForm, QueryParam extends BaseQueryParam> {
    IdParam buildIdParam(IdForm idForm);

    QueryParam buildQueryParam(QueryForm queryForm);
}
