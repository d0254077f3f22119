/*
 * Entity for the crud_item table: the common base entity fields plus name, code, amount and labels
 * columns.
 */
package com.zalriza.boot.crud.entity;

import com.zalriza.boot.entity.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** Table crud_item (created by CrudItemServiceTest). */
@Getter
@Setter
public class CrudItem extends BaseEntity {
    private String name;
    private String code;
    private Integer amount;
    private String labels;
}
