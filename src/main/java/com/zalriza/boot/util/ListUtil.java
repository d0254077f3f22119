package com.zalriza.boot.util;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public class ListUtil {

    /**
     * 转换原列表为一个新列表
     *
     * @param sourceList
     * @param mapper
     * @param <E>
     * @param <R>
     * @return
     */
    public static <E, R> List<R> collectToList(List<E> sourceList, Function<? super E, ? extends R> mapper) {
        return collectToList(sourceList, mapper, true);
    }

    /**
     * 转换原列表为一个新列表
     *
     * @param sourceList
     * @param mapper
     * @param distinct
     * @param <E>
     * @param <R>
     * @return
     */
    public static <E, R> List<R> collectToList(List<E> sourceList, Function<? super E, ? extends R> mapper,
                                               boolean distinct) {
        List<R> targetList = null;
        if (CollectionUtils.isNotEmpty(sourceList)) {
            Stream<R> stream = sourceList.stream().<R>map(mapper).filter(Objects::nonNull);
            if (distinct) {
                stream = stream.distinct();
            }
            targetList = stream.collect(Collectors.toList());
        }
        return targetList;
    }

    /**
     * 获取第一个元素
     *
     * @param eleList
     * @param <E>
     * @return
     */
    public static <E> E getFirstElement(List<E> eleList) {
        return CollectionUtils.isNotEmpty(eleList) ? eleList.get(0) : null;
    }

    /**
     * 获取最后一个元素
     *
     * @param eleList
     * @param <E>
     * @return
     */
    public static <E> E getLastElement(List<E> eleList) {
        return CollectionUtils.isNotEmpty(eleList) ? eleList.get(eleList.size() - 1) : null;
    }

    /**
     * 移除无效id
     *
     * @param idList
     * @return
     */
    public static List<Long> removeInvalidId(List<Long> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return null;
        }

        // 去除无效id
        return idList.stream().filter(id -> CommonUtil.isNotEmptyId(id)).collect(Collectors.toList());
    }

    /**
     * 获取列表大小
     *
     * @param list
     * @return
     */
    public static int size(List list) {
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }

        return list.size();
    }

    /**
     * 列表不为空
     *
     * @param list
     * @return
     */
    public static boolean isNotEmpty(List list) {
        return CollectionUtils.isNotEmpty(list);
    }

    /**
     * 列表为空
     *
     * @param list
     * @return
     */
    public static boolean isEmpty(List list) {
        return CollectionUtils.isEmpty(list);
    }

}
