/*
 * Update parameter for crud items that carries id and version beside the editable fields; labels
 * is not among them, and code is checked by the class-level Unique rule.
 */
package com.zalriza.boot.crud.param.cruditem;

import com.zalriza.boot.param.annotation.Unique;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@Unique(fields = "code", message = "编码已存在")
public class CrudItemUpdateParam {
    private Long id;
    private Long version;
    private String name;
    private String code;
    private Integer amount;
}
