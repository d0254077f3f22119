/*
 * Generates primary keys for the mapper framework by asking the Spring-managed id component for
 * its next id.
 */
package com.zalriza.boot.dao;

import com.zalriza.boot.component.IdComponent;
import com.zalriza.boot.util.SpringContextUtil;

import tk.mybatis.mapper.genid.GenId;

/**
 * 雪花算法ID注入
 */
public class SnowflakeGenId implements GenId<Long> {

    @Override
    public Long genId(String table, String column) {
        // The bean is looked up on each call, so inserts need a running Spring context; table and
        // column are ignored.
        IdComponent idComponent = SpringContextUtil.getBean(IdComponent.class);
        return idComponent.nextId();
    }
}
