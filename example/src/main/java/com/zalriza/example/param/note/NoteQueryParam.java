/*
 * Query input for notes, where the title is matched with LIKE as declared by @QueryOperator, on
 * top of the paging fields in BaseQueryParam.
 */
package com.zalriza.example.param.note;

import com.zalriza.boot.param.BaseQueryParam;
import com.zalriza.boot.param.annotation.QueryOperator;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteQueryParam extends BaseQueryParam {
    @QueryOperator(QueryOperator.Type.LIKE)
    private String title;
}
