/*
 * Generic tree node, where id and parentId link nodes and children holds items of type T.
 */
package com.zalriza.boot.bean;

import java.util.List;

import lombok.Data;

/**
 * 树节点, 顶层节点的 parentId 为 0
 */
@Data
public class TreeNode<T> {
    private Long id;
    private Long parentId;
    private List<T> children;
}
