/*
 * Turns incoming forms into service parameters: an IdForm becomes an IdParam, and each create,
 * update or query form maps to its matching parameter type, with query types extending the base
 * query classes.
 */
package com.zalriza.boot.mapper;

import com.zalriza.boot.form.BaseQueryForm;
import com.zalriza.boot.form.IdForm;
import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.IdParam;

public interface BaseFormMapper<
        CreateForm,
        UpdateForm,
        QueryForm extends BaseQueryForm,
        CreateParam,
        UpdateParam,
        QueryParam extends BaseQueryParam> {
    IdParam buildIdParam(IdForm idForm);

    CreateParam buildCreateParam(CreateForm createForm);

    UpdateParam buildUpdateParam(UpdateForm updateForm);

    QueryParam buildQueryParam(QueryForm queryForm);
}
