/*
 * Spring bean that hands out 64-bit snowflake ids from one Hutool Snowflake, built from the
 * configured worker and datacenter ids, which both default to 1. Running nodes that share both ids
 * can produce the same ids, so each node needs its own pair.
 */
package com.zalriza.boot.component;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 雪花算法ID
 */
@Component
public class IdComponent {

    private final Snowflake snowflake;

    public IdComponent(@Value("${stack.id.workerId:1}") long workerId,
                       @Value("${stack.id.datacenterId:1}") long datacenterId) {
        this.snowflake = IdUtil.getSnowflake(workerId, datacenterId);
    }

    public long nextId() {
        return snowflake.nextId();
    }
}
