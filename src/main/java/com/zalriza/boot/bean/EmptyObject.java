/*
 * A single shared instance exists, because the private constructor stops any other from being
 * created.
 */
package com.zalriza.boot.bean;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * 空对象, 序列化为 {} (类上的 Jackson 注解让没有属性的它也能序列化)
 */
@JsonSerialize
public final class EmptyObject {
    public static final EmptyObject INSTANCE = new EmptyObject();

    private EmptyObject() {
    }
}
