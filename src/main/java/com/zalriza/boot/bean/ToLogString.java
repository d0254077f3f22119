/*
 * Implementers choose the text that is written when they are logged.
 */
package com.zalriza.boot.bean;

/**
 * 自定义日志输出内容
 */
public interface ToLogString {
    String toLogString();
}
