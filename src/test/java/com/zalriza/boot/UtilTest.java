/*
 * Checks the static helpers of the util package, and Constants.equals, directly and without a
 * Spring context. Each test feeds small fixed inputs and asserts the exact result, including null,
 * blank, empty and out-of-range cases. The tree test uses the Node subclass and the ids helper.
 * The SpEL case finds the private sample method by reflection, and the encoding case writes a file
 * into a JUnit temporary directory. The tests share no state, so they can run in any order.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.bean.TreeNode;
import com.zalriza.boot.constant.CommonConstants;
import com.zalriza.boot.constant.Constants;
import com.zalriza.boot.exception.ArgumentException;
import com.zalriza.boot.util.Base64Util;
import com.zalriza.boot.util.CommonUtil;
import com.zalriza.boot.util.JsoupUtil;
import com.zalriza.boot.util.ListUtil;
import com.zalriza.boot.util.NumberUtil;
import com.zalriza.boot.util.PasswordUtil;
import com.zalriza.boot.util.SpelUtil;
import com.zalriza.boot.util.StringUtil;
import com.zalriza.boot.util.TreeUtil;
import com.zalriza.boot.util.UrlUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.ReflectionUtils;

class UtilTest {

    /**
     * Minimal concrete TreeNode for TreeUtil to work on; the constructor only sets the id and
     * parent id, and a parent id of 0 marks a root, as roots 1 and 5 below show.
     */
    static class Node extends TreeNode<Node> {
        Node(long id, long parentId) {
            setId(id);
            setParentId(parentId);
        }
    }

    /**
     * Maps nodes to their ids in list order, so containsExactly checks the order TreeUtil produced
     * as well as the members.
     */
    private static List<Long> ids(List<Node> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void treeUtilBuildsTreesAndWholeLists() {
        // Two roots: 1, with children 2 and 3, where 2 has child 4; and 5, with no children.
        List<Node> all = Arrays.asList(new Node(1, 0), new Node(2, 1), new Node(3, 1), new Node(4, 2), new Node(5, 0));
        List<Node> tree = TreeUtil.generateTree(all);
        assertThat(ids(tree)).containsExactly(1L, 5L);
        assertThat(ids(tree.get(0).getChildren())).containsExactly(2L, 3L);
        assertThat(ids(tree.get(0).getChildren().get(0).getChildren())).containsExactly(4L);
        // A node without children keeps null rather than an empty list, so callers must check for
        // null before iterating.
        assertThat(tree.get(1).getChildren()).isNull();
        // parents of the filtered nodes come first, each once, then the filtered nodes
        assertThat(ids(TreeUtil.getWholeList(Arrays.asList(all.get(3)), all))).containsExactly(2L, 1L, 4L);
        // Trace: 4, 3 and 2 all lead up to 1, which is added once; 2 is itself filtered, so it
        // appears only among the filtered nodes, which keep their given order 4, 3, 2.
        assertThat(ids(TreeUtil.getWholeList(Arrays.asList(all.get(3), all.get(2), all.get(1)), all)))
                .containsExactly(1L, 4L, 3L, 2L);
    }

    @Test
    void stringAndListUtilConvert() {
        // The one-argument form drops repeats and keeps first-seen order; passing false keeps the
        // repeats.
        assertThat(StringUtil.convertList("a,b,a")).containsExactly("a", "b");
        assertThat(StringUtil.convertList("a,b,a", false)).containsExactly("a", "b", "a");
        // Same dedupe with an escaped pipe as the separator: 3|1|3 gives 3 then 1.
        assertThat(StringUtil.convertLongList("3|1|3", "\\|")).containsExactly(3L, 1L);
        assertThat(StringUtil.convertByteList("1,2")).containsExactly((byte) 1, (byte) 2);
        // A blank string yields null, not an empty list.
        assertThat(StringUtil.convertIntList(" ")).isNull();
        assertThatThrownBy(() -> StringUtil.convertShortList("1,x")).isInstanceOf(NumberFormatException.class);

        List<String> words = Arrays.asList("a", "bb", "c", null);
        // The lengths are 1, 2, 1 and null: the null result is dropped and the repeated 1 removed;
        // with false, below, only the null goes.
        assertThat(ListUtil.collectToList(words, w -> w == null ? null : w.length())).containsExactly(1, 2);
        assertThat(ListUtil.collectToList(words, w -> w == null ? null : w.length(), false)).containsExactly(1, 2, 1);
        // An empty input list gives null, so callers cannot assume a list comes back.
        assertThat(ListUtil.collectToList(Collections.<String>emptyList(), String::length)).isNull();
        assertThat(ListUtil.getFirstElement(words)).isEqualTo("a");
        assertThat(ListUtil.getLastElement(Collections.<String>emptyList())).isNull();
        // Both 0 and null count as invalid ids and are removed; a null list comes back as null.
        assertThat(ListUtil.removeInvalidId(Arrays.asList(1L, 0L, null, 2L))).containsExactly(1L, 2L);
        assertThat(ListUtil.removeInvalidId(null)).isNull();
    }

    @Test
    void numberAndCommonUtilRules() {
        // Unparseable text gives null instead of throwing, unlike the StringUtil list converters,
        // which throw.
        assertThat(NumberUtil.parseInt("x")).isNull();
        assertThat(NumberUtil.parseLong("12")).isEqualTo(12L);
        // Zero is the lowest accepted price; the cases below probe just under 0 and just over
        // 999999999, and the message is built from the label passed in.
        NumberUtil.checkPriceLimit(new BigDecimal("0"), "价格");
        assertThatThrownBy(() -> NumberUtil.checkPriceLimit(new BigDecimal("-0.01"), "价格"))
                .isInstanceOf(ArgumentException.class).hasMessage("价格不能小于0元");
        assertThatThrownBy(() -> NumberUtil.checkPriceLimit(new BigDecimal("1000000000"), "价格"))
                .hasMessage("价格不能大于999999999元");
        // With bounds 0 and 3, 3.5 exceeds the upper bound; the two-argument form accepts null.
        assertThatThrownBy(() -> NumberUtil.checkNumberLimit(3.5, 0, 3, "数量")).hasMessage("数量不能大于3");
        NumberUtil.checkNumberLimit(null, "数量");
        // correctSort clamps: null and -1 become 0, 7 stays 7, and MAX_SORT + 1 is cut back to
        // MAX_SORT.
        assertThat(Arrays.asList(NumberUtil.correctSort(null), NumberUtil.correctSort(-1), NumberUtil.correctSort(7),
                NumberUtil.correctSort(NumberUtil.MAX_SORT + 1))).containsExactly(0, 0, 7, NumberUtil.MAX_SORT);
        assertThat(NumberUtil.negativeToZero(new BigDecimal("-1"))).isEqualTo(BigDecimal.ZERO);

        assertThat(CommonUtil.generateUUID()).matches("[0-9a-f]{32}");
        assertThat(Arrays.asList(CommonUtil.isEmptyId(null), CommonUtil.isEmptyId(0L), CommonUtil.isNotEmptyId(3L)))
                .containsOnly(true);
        assertThat(CommonUtil.getClearNullValue((Integer) null)).isEqualTo(CommonConstants.NULL_INTEGER);
        // Two nulls are not equal here, unlike Objects.equals; equal strings in distinct objects
        // are equal, but Integer 1 and Long 1 are not, because the boxed types differ.
        assertThat(Constants.equals(null, null)).isFalse();
        assertThat(Constants.equals("a", new String("a"))).isTrue();
        assertThat(Constants.equals(1, 1L)).isFalse();
    }

    @Test
    void passwordSpelAndEncodingUtils(@TempDir Path dir) throws Exception {
        // Rebuilds the expected hash: digest(bytes) adds the bytes and then resets, so the first
        // call hashes salt followed by secret, and the second hashes that result alone, without
        // the salt.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update("salt".getBytes(StandardCharsets.UTF_8));
        byte[] twice = sha256.digest(sha256.digest("secret".getBytes(StandardCharsets.UTF_8)));
        assertThat(PasswordUtil.encode("secret", "salt")).isEqualTo(HexFormat.of().formatHex(twice));
        assertThat(PasswordUtil.verify("secret", PasswordUtil.encode("secret", "salt"), "salt")).isTrue();
        // The same password encoded with another salt fails verification against "salt".
        assertThat(PasswordUtil.verify("secret", PasswordUtil.encode("secret", "pepper"), "salt")).isFalse();

        // Finds sample so its parameters can be named #id and #name in the expressions.
        java.lang.reflect.Method method = ReflectionUtils.findMethod(UtilTest.class, "sample", Long.class, String.class);
        Object[] args = {42L, "a"};
        assertThat(SpelUtil.parseSpel(method, args, "#name + '-' + #id", String.class, null)).isEqualTo("a-42");
        // A Long has no property nope, so evaluation fails; a given default is returned, while
        // with null the failure is thrown.
        assertThat(SpelUtil.parseSpel(method, args, "#id.nope", String.class, "fallback")).isEqualTo("fallback");
        assertThatThrownBy(() -> SpelUtil.parseSpel(method, args, "#id.nope", String.class, null)).isNotNull();

        // Compared with the JDK URL-safe encoder; the '-' and '_' in the output show the URL-safe
        // alphabet was used.
        assertThat(Base64Util.getUrlBase64("??>???")).isEqualTo("Pz8-Pz8_")
                .isEqualTo(Base64.getUrlEncoder().encodeToString("??>???".getBytes(StandardCharsets.UTF_8)));

        // A file URI reads back the written bytes; a URI to a path that does not exist gives null
        // instead of an exception.
        Path file = Files.write(dir.resolve("data.bin"), new byte[] {1, 2, 3});
        assertThat(UrlUtil.url2bytes(file.toUri().toString())).containsExactly(1, 2, 3);
        assertThat(UrlUtil.url2bytes(dir.resolve("missing").toUri().toString())).isNull();

        // Only the span's text is exactly the placeholder; the p adds "x " before it and the b
        // adds "s" after it, so both are passed over.
        Element body = Jsoup.parse("<div><p>x ${name}</p><span>${name}</span><b>${name}s</b></div>").body();
        assertThat(JsoupUtil.findExactPlaceholder(body, "${name}").tagName()).isEqualTo("span");
        assertThat(JsoupUtil.findExactPlaceholder(body, "${other}")).isNull();
        assertThat(JsoupUtil.findExactPlaceholder(null, "${name}")).isNull();
    }

    /**
     * Reflection target for the SpEL case only; its body is never run.
     */
    private static String sample(Long id, String name) {
        return name + id;
    }
}
