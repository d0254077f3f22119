/*
 * Builds parent-child trees from a flat node list, and widens a search result with each match's
 * ancestors. generateTree picks nodes whose parentId equals TreeConstants.ROOT_ID, then
 * recursively attaches children by matching parentId to id, changing the nodes in place.
 * getWholeList walks up from each filtered node through parentId lookups in allNodeList, collects
 * ancestors not already present, then appends the filtered nodes.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.bean.TreeNode;
import com.zalriza.boot.constant.TreeConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class TreeUtil {

    /**
     * 生成树结构
     *
     * @param allNodeList
     * @param <T>
     * @return
     */
    public static <T extends TreeNode<?>> List<T> generateTree(List<T> allNodeList) {
        // 顶级的节点
        List<T> topNodeList = allNodeList
                .stream()
                .filter(node -> Objects.equals(TreeConstants.ROOT_ID, node.getParentId()))
                .collect(Collectors.toList());

        // Every level rescans the whole list, so the cost grows with the number of nodes times the
        // list size.
        topNodeList.forEach(topNode -> fillChildren(topNode, allNodeList));

        return topNodeList;
    }

    /**
     * 获取父级全量列表，包括过滤列表，适用于树形搜索
     *
     * @param filteredNodeList
     * @param allNodeList
     * @param <T>
     * @return
     */
    public static <T extends TreeNode<?>> List<T> getWholeList(List<T> filteredNodeList, List<T> allNodeList) {
        // Ancestors come first, in discovery order, then the filtered nodes. For example, filtered
        // [C] with C→B→A→root gives [B, A, C].
        List<T> parentNodeList = new ArrayList<>();
        filteredNodeList.forEach(filteredNode -> fillParent(filteredNode, parentNodeList, filteredNodeList, allNodeList));
        // 添加过滤剩余的列表
        parentNodeList.addAll(filteredNodeList);
        return parentNodeList;
    }

    /**
     * 填充子节点
     *
     * @param parentNode
     * @param allNodeList
     * @param <T>
     */
    private static <T extends TreeNode> void fillChildren(T parentNode, List<T> allNodeList) {
        // Child order follows the order in allNodeList.
        List<T> children = allNodeList
                .stream()
                .filter(node -> Objects.equals(parentNode.getId(), node.getParentId()))
                .collect(Collectors.toList());

        // 无子节点则结束
        if (CollectionUtils.isEmpty(children)) {
            // Leaf nodes keep whatever children value they already had rather than getting an
            // empty list.
            return;
        }

        // 设置子节点
        parentNode.setChildren(children);

        // 递归
        children.forEach(childNode -> fillChildren(childNode, allNodeList));
    }

    /**
     * 填充父节点
     *
     * @param filteredNode
     * @param parentNodeList
     * @param filteredNodeList
     * @param allNodeList
     * @param <T>
     */
    private static <T extends TreeNode> void fillParent(T filteredNode, List<T> parentNodeList, List<T> filteredNodeList, List<T> allNodeList) {
        // The climb stops at top-level nodes.
        if (Objects.equals(TreeConstants.ROOT_ID, filteredNode.getParentId())) {
            return;
        }

        // The climb also stops when no node in allNodeList has the parent's id, because the
        // optional is then empty.
        Optional<T> optional = allNodeList
                .stream()
                .filter(node -> Objects.equals(node.getId(), filteredNode.getParentId()))
                .findFirst();

        optional.ifPresent(parentNode -> {
            // 添加非过滤列表 且 非父级列表 的当前父级
            if (!filteredNodeList.stream().anyMatch(o -> Objects.equals(o.getId(), parentNode.getId()))
                    && !parentNodeList.stream().anyMatch(o -> Objects.equals(o.getId(), parentNode.getId()))) {
                // Matching by id keeps each ancestor once even when several matches share it; the
                // recursion still continues upward past an ancestor that is already known.
                parentNodeList.add(parentNode);
            }

            // 递归
            fillParent(parentNode, parentNodeList, filteredNodeList, allNodeList);
        });
    }

}
