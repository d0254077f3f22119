package com.zalriza.boot.constant;

/**
 * 树结构常量
 */
public interface TreeConstants {

    /**
     * 根节点Id
     */
    long ROOT_ID = 0L;
}
