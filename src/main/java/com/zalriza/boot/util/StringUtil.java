package com.zalriza.boot.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * 转换字符串为字符串列表，逗号分隔
     *
     * @param content
     * @return
     */
    public static List<String> convertList(String content) {
        return convertList(content, ",");
    }

    /**
     * 转换字符串为字符串列表，指定分隔符，默认去重
     *
     * @param content
     * @param delimiter
     * @return
     */
    public static List<String> convertList(String content, String delimiter) {
        return convertList(content, delimiter, true);
    }

    /**
     * 转换字符串为字符串列表，指定去重标识，逗号分隔符
     *
     * @param content
     * @param distinct
     * @return
     */
    public static List<String> convertList(String content, boolean distinct) {
        return convertList(content, ",", distinct);
    }

    /**
     * 转换字符串为字符串列表，指定分隔符，指定去重标识
     *
     * @param content
     * @param delimiter
     * @param distinct
     * @return
     */
    public static List<String> convertList(String content, String delimiter, boolean distinct) {
        return parseDelimitedContent(content, delimiter, str -> str, distinct);
    }

    /**
     * 转换字符串为字节列表，逗号分隔
     *
     * @param content
     * @return
     */
    public static List<Byte> convertByteList(String content) {
        return convertByteList(content, ",");
    }

    /**
     * 转换字符串为字节列表，指定分隔符，默认去重
     *
     * @param content
     * @param delimiter
     * @return
     */
    public static List<Byte> convertByteList(String content, String delimiter) {
        return convertByteList(content, delimiter, true);
    }

    /**
     * 转换字符串为字节列表，指定去重标识，逗号分隔符
     *
     * @param content
     * @param distinct
     * @return
     */
    public static List<Byte> convertByteList(String content, boolean distinct) {
        return convertByteList(content, ",", distinct);
    }

    /**
     * 转换字符串为字节列表，指定分隔符，指定去重标识
     *
     * @param content
     * @param delimiter
     * @param distinct
     * @return
     */
    public static List<Byte> convertByteList(String content, String delimiter, boolean distinct) {
        return parseDelimitedContent(content, delimiter, str -> Byte.parseByte(str), distinct);
    }

    /**
     * 转换字符串为短整型列表，逗号分隔
     *
     * @param content
     * @return
     */
    public static List<Short> convertShortList(String content) {
        return convertShortList(content, ",");
    }

    /**
     * 转换字符串为短整型列表，指定分隔符，默认去重
     *
     * @param content
     * @param delimiter
     * @return
     */
    public static List<Short> convertShortList(String content, String delimiter) {
        return convertShortList(content, delimiter, true);
    }

    /**
     * 转换字符串为短整型列表，指定去重标识，逗号分隔符
     *
     * @param content
     * @param distinct
     * @return
     */
    public static List<Short> convertShortList(String content, boolean distinct) {
        return convertShortList(content, ",", distinct);
    }

    /**
     * 转换字符串为短整型列表，指定分隔符，指定去重标识
     *
     * @param content
     * @param delimiter
     * @param distinct
     * @return
     */
    public static List<Short> convertShortList(String content, String delimiter, boolean distinct) {
        return parseDelimitedContent(content, delimiter, str -> Short.parseShort(str), distinct);
    }

    /**
     * 转换字符串为整型列表，逗号分隔
     *
     * @param content
     * @return
     */
    public static List<Integer> convertIntList(String content) {
        return convertIntList(content, ",");
    }

    /**
     * 转换字符串为整型列表，指定分隔符，默认去重
     *
     * @param content
     * @param delimiter
     * @return
     */
    public static List<Integer> convertIntList(String content, String delimiter) {
        return convertIntList(content, delimiter, true);
    }

    /**
     * 转换字符串为整型列表，指定去重标识，逗号分隔符
     *
     * @param content
     * @param distinct
     * @return
     */
    public static List<Integer> convertIntList(String content, boolean distinct) {
        return convertIntList(content, ",", distinct);
    }

    /**
     * 转换字符串为整型列表，指定分隔符，指定去重标识
     *
     * @param content
     * @param delimiter
     * @param distinct
     * @return
     */
    public static List<Integer> convertIntList(String content, String delimiter, boolean distinct) {
        return parseDelimitedContent(content, delimiter, str -> Integer.parseInt(str), distinct);
    }

    /**
     * 转换字符串为长整型，逗号分隔
     *
     * @param content
     * @return
     */
    public static List<Long> convertLongList(String content) {
        return convertLongList(content, ",");
    }

    /**
     * 转换字符串为长整型，指定分隔符，默认去重
     *
     * @param content
     * @param delimiter
     * @return
     */
    public static List<Long> convertLongList(String content, String delimiter) {
        return convertLongList(content, delimiter, true);
    }

    /**
     * 转换字符串为长整型，指定去重标识，逗号分隔符
     *
     * @param content
     * @param distinct
     * @return
     */
    public static List<Long> convertLongList(String content, boolean distinct) {
        return convertLongList(content, ",", distinct);
    }

    /**
     * 转换字符串为长整型，指定分隔符，指定去重标识
     *
     * @param content
     * @param delimiter
     * @param distinct
     * @return
     */
    public static List<Long> convertLongList(String content, String delimiter, boolean distinct) {
        return parseDelimitedContent(content, delimiter, str -> Long.parseLong(str), distinct);
    }

    /**
     * 解析逗号分隔的字符串为列表
     *
     * @param content
     * @param mapper
     * @param <E>
     * @return
     */
    private static <E> List<E> parseDelimitedContent(String content, Function<? super String, ? extends E> mapper) {
        return parseDelimitedContent(content, ",", mapper);
    }

    /**
     * 解析指定分隔符的字符串为列表
     *
     * @param content
     * @param delimiter
     * @param mapper
     * @param <E>
     * @return
     */
    private static <E> List<E> parseDelimitedContent(String content, String delimiter, Function<? super String, ? extends E> mapper) {
        return parseDelimitedContent(content, delimiter, mapper, true);
    }

    /**
     * 解析指定分隔符，指定去重标识的字符串为列表
     *
     * @param content
     * @param delimiter
     * @param mapper
     * @param distinct
     * @param <E>
     * @return
     */
    private static <E> List<E> parseDelimitedContent(String content, String delimiter, Function<? super String, ? extends E> mapper, boolean distinct) {
        if (StringUtils.isBlank(content)) {
            return null;
        }

        Stream<String> stream = Arrays.asList(content.split(delimiter)).stream();
        if (distinct) {
            stream = stream.distinct();
        }
        return stream.map(mapper).collect(Collectors.toList());
    }

}
