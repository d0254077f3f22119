/*
 * Logs keep only id, sort, timestamps and class name instead of the whole object.
 */
package com.zalriza.boot.aspect.bean;

import java.util.Date;

import lombok.Data;

/**
 * 日志中对象结果的摘要
 */
@Data
public class SimpleVo {
    private Long id;
    private Integer sort;
    private Date createTime;
    private Date updateTime;
    private String className;
}
