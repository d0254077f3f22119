/*
 * Finds the first element under a parent whose own text, once trimmed, equals the placeholder;
 * null arguments or no match give null.
 */
package com.zalriza.boot.util;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JsoupUtil {
    /**
     * 查找精确占位符所在元素
     *
     * @param parent      父元素
     * @param placeholder 占位符
     * @return
     */
    public static Element findExactPlaceholder(Element parent, String placeholder) {
        if (parent == null || placeholder == null) {
            return null;
        }

        // 找到自身文本包含指定字符串的所有元素
        Elements candidates = parent.select("*:containsOwn(" + placeholder + ")");
        // containsOwn also matches longer own text, so each candidate is compared exactly; the
        // first in selection order wins.
        for (Element el : candidates) {
            // 对【自身文本】做精准匹配，只找元素自身
            if (el.ownText().trim().equals(placeholder)) {
                return el;
            }
        }
        return null;
    }
}
