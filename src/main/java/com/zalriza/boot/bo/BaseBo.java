/*
 * Business-object base that mirrors BaseEntity's fields except the deletion fields, so BeanUtil
 * copies fill these fields by name.
 */
package com.zalriza.boot.bo;

import java.util.Date;

import lombok.Data;

@Data
public abstract class BaseBo {
    private Long id;
    private Integer sort;
    private Long version;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
}
