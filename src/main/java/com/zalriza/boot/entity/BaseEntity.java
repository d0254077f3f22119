/*
 * Fields that every table entity inherits: an id, sort order, an optimistic-lock version, audit
 * data and the deletion marker. The insert, update and delete providers read these through
 * tk.mybatis metadata and the annotations on them.
 */
package com.zalriza.boot.entity;

import com.zalriza.boot.dao.SnowflakeGenId;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;
import tk.mybatis.mapper.annotation.Version;

/**
 * 实体基类: 雪花主键, 排序, 乐观锁版本, 审计字段, 逻辑删除标记(deleteStamp 为 0 表示未删除)
 * 创建与删除字段不随 update/updateRaw 写入
 */
@Data
public abstract class BaseEntity {
    @Id
    @KeySql(genId = SnowflakeGenId.class)
    private Long id;
    private Integer sort;
    @Version
    private Long version;
    @Column(updatable = false)
    private Long createBy;
    @Column(updatable = false)
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
    @Column(updatable = false)
    private Long deleteBy;
    @Column(updatable = false)
    private Long deleteStamp;
}
