package com.zalriza.boot.entity;

import com.zalriza.boot.dao.SnowflakeGenId;

import java.util.Date;

import javax.persistence.Id;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

/**
 * 实体基类: 雪花主键, 排序, 乐观锁版本, 审计字段, 逻辑删除标记(deleteStamp 为 0 表示未删除)
 */
@Data
public abstract class BaseEntity {
    @Id
    @KeySql(genId = SnowflakeGenId.class)
    private Long id;
    private Integer sort;
    private Long version;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
    private Long deleteBy;
    private Long deleteStamp;
}
