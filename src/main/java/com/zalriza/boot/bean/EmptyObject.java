package com.zalriza.boot.bean;

/**
 * 空对象, 序列化为 {}
 */
public final class EmptyObject {
    public static final EmptyObject INSTANCE = new EmptyObject();

    private EmptyObject() {
    }
}
