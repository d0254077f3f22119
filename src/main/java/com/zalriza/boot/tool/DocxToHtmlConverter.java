/*
 * Converts a DOCX into a standalone HTML string: POI parses the document, XHTMLConverter renders
 * it with images embedded inline, and Jsoup reparses the result so that improveHtml can adjust it.
 * The adjustments add a UTF-8 charset and a viewport meta, add a style that preserves whitespace,
 * and strip width and margin declarations from the body's direct children. They then optionally
 * append caller CSS and JS, and finally hand the tree to an HtmlDocumentProcessor for further
 * changes. The File and shorter overloads all delegate to the full InputStream form, passing null
 * for omitted arguments, which skips that step. The checkbox helpers turn the □ and ☑ characters
 * into input elements and drive the shared CheckboxReplaceProcessor.
 */
package com.zalriza.boot.tool;

import fr.opensagres.poi.xwpf.converter.xhtml.Base64EmbedImgManager;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

/**
 * DOCX转HTML（优化版）
 *
 */
public class DocxToHtmlConverter {

    /**
     * The processor holds no state, so this one shared instance can be passed to any number of
     * convert calls.
     */
    public static final HtmlDocumentProcessor CHECKBOX_REPLACE_PROCESSOR = new CheckboxReplaceProcessor();


    /**
     * 将 Docx 文件转换为完整的HTML5文档(优化)
     *
     * @param inputStream  Docx文档输入流
     */
    public static String convert(InputStream inputStream, HtmlDocumentProcessor htmlDocumentProcessor, CustomResource customResource) throws IOException {
        try (XWPFDocument document = new XWPFDocument(inputStream);
             ByteArrayOutputStream htmlOut = new ByteArrayOutputStream()) {
            // Base64EmbedImgManager writes image data into the HTML itself, so the result needs no
            // separate image files.
            XHTMLOptions options = XHTMLOptions.create().setImageManager(new Base64EmbedImgManager());
            XHTMLConverter.getInstance().convert(document, htmlOut, options);
            // The rendered bytes are decoded as UTF-8 before Jsoup reparses them.
            return improveHtml(htmlOut.toString("UTF-8"), htmlDocumentProcessor, customResource);
        }
    }

    /**
     * A null argument turns off the matching step in improveHtml: no custom resources, or no
     * post-processing.
     */
    public static String convert(InputStream inputStream, HtmlDocumentProcessor htmlDocumentProcessor) throws IOException {
        return convert(inputStream,htmlDocumentProcessor,null);
    }

    public static String convert(InputStream inputStream, CustomResource resource) throws IOException {
        return convert(inputStream,null,resource);
    }

    public static String convert(InputStream inputStream) throws IOException {
        return convert(inputStream,null,null);
    }

    /**
     * 将 Docx 文件转换为完整的HTML5文档(优化)
     *
     * @param docxFile  Docx文档
     */
    public static String convert(File docxFile, HtmlDocumentProcessor htmlDocumentProcessor, CustomResource customResource) throws IOException {
        // The stream opened here is closed once conversion returns or throws.
        try (FileInputStream in = new FileInputStream(docxFile)) {
            return convert(in, htmlDocumentProcessor, customResource);
        }
    }

    public static String convert(File docxFile, HtmlDocumentProcessor htmlDocumentProcessor) throws IOException {
        return convert(docxFile,htmlDocumentProcessor,null);
    }

    public static String convert(File docxFile, CustomResource resource) throws IOException {
        return convert(docxFile,null,resource);
    }

    public static String convert(File docxFile) throws IOException {
        return convert(docxFile,null,null);
    }

    /**
     * 对原生HTML进行优化
     */
    private static String improveHtml(String html, HtmlDocumentProcessor customizer, CustomResource customResource) {
        Document doc = Jsoup.parse(html);

        // Pretty printing is off so the converter's whitespace is not reflowed, which matters
        // together with the pre-wrap rule added below. XML syntax writes void elements such as
        // meta and input self-closed, and XHTML escaping limits named entities to the XML-safe
        // set.
        doc.outputSettings()
                .prettyPrint(false)
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml);

        // The head must exist before the meta and style steps append into it. Custom resources
        // come after the built-in style, so their rules appear later in head and win ties. The
        // customizer runs last and sees the finished tree.
        ensureHead(doc);
        ensureMetaCharset(doc);
        ensureMetaViewport(doc);
        retainWhiteSpace(doc);
        removeBodyChildMarginAndWidth(doc);
        if (customResource != null){
            injectCustomResource(doc,customResource);
        }
        if (customizer != null){
            customizer.process(doc);
        }
        return doc.html();
    }

    /**
     * 将当前Element内容中的Checkbox符号（□、☑）转换为Checkbox标签
     */
    public static void replaceCheckbox(Element element) {
        // html() is the inner HTML, so symbols in text and in nested markup are both covered. The
        // element is rewritten only on a change, because html(String) reparses the markup and
        // replaces all child nodes.
        String old = element.html();
        String newHtml = replaceCheckbox(old);
        if (!old.equals(newHtml)){
            element.html(newHtml);
        }
    }

    /**
     * 将Checkbox符号（□、☑）转换为Checkbox标签
     */
    public static String replaceCheckbox(String source) {
        // Empty boxes are replaced first, then checked ones; neither tag contains either symbol,
        // so one pass cannot create matches for the other. Example: "□ yes ☑ no" becomes "<input
        // type='checkbox'/> yes <input type='checkbox' checked/> no".
        String text = replaceCheckbox(source, false);
        return replaceCheckbox(text,true);
    }

    /**
     * 将Checkbox符号（□、☑）转换为Checkbox标签
     */
    public static String replaceCheckbox(String source, boolean isChecked){
        String unchecked = "\u25A1"; // □
        String checked = "\u2611";   // ☑
        String replaceSymbol = isChecked ? checked : unchecked;
        // The tag is a plain, unescaped markup string that becomes a real element only when the
        // caller parses it, as replaceCheckbox(Element) does through element.html.
        String targetTag = "<input type='checkbox'" + (isChecked ? " checked" : "") + "/>";
        return source.replace(replaceSymbol,targetTag);
    }

    private static void ensureHead(Document doc) {
        if (doc.head() != null) return;
        doc.prependElement("head");

    }

    private static void ensureMetaCharset(Document doc) {
        // An existing charset meta is set to UTF-8 rather than a second one being added.
        Element meta = doc.select("meta[charset]").first();
        if (meta != null) {
            meta.attr("charset", "UTF-8");
        } else {
            meta =  doc.createElement("meta");
            meta.attr("charset", "UTF-8");
            doc.head().appendChild(meta);
        }
    }

    private static void ensureMetaViewport(Document doc) {
        // An existing viewport meta is kept unchanged.
        Element meta = doc.select("meta[name=viewport]").first();
        if (meta == null) {
            meta = doc.createElement("meta");
            meta.attr("name", "viewport");
            meta.attr("content", "width=device-width, initial-scale=1.0");
            doc.head().appendChild(meta);
        }
    }

    private static void retainWhiteSpace(Document doc) {
        Element style = doc.createElement("style");
        style.attr("type", "text/css");
        // pre-wrap keeps runs of spaces and line breaks from the document visible while still
        // wrapping long lines.
        style.text("body { white-space: pre-wrap; }");
        doc.head().appendChild(style);
    }

    private static void removeBodyChildMarginAndWidth(Document doc) {
        // Only direct children of body are changed; nested elements keep their width and margin.
        Elements els = doc.select("body > *");
        els.forEach(el -> {
            String style = el.attr("style");
            if (style == null || style.isEmpty()) return;
            // Example: "width:600px;color:red; margin-left:2pt" splits into three declarations,
            // drops width and margin-left, and leaves "color:red". "max-width:90%" survives,
            // because only declarations starting with "width:" match, compared in lower case.
            String newStyle = Arrays.stream(style.split(";"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .filter(s -> {
                        String low = s.toLowerCase();
                        return !low.startsWith("width:")
                                && !low.startsWith("margin:")
                                && !low.startsWith("margin-");
                    })
                    .collect(Collectors.joining("; "));
            // When every declaration has been removed, the style attribute is dropped instead of
            // being left empty.
            if (newStyle.isEmpty()) {
                el.removeAttr("style");
            } else {
                el.attr("style", newStyle);
            }
        });
    }

    private static void injectCustomResource(Document doc, CustomResource customResource) {
        // Null, empty or whitespace-only CSS or JS adds no element.
        if (StringUtils.isNotBlank(customResource.getCss())){
            Element style = doc.createElement("style");
            style.attr("type", "text/css");
            // Kept as data, so CSS such as "a > b" is written unescaped
            style.appendChild(new DataNode(customResource.getCss()));
            doc.head().appendChild(style);
        }
        if (StringUtils.isNotBlank(customResource.getJs())){
            Element script = doc.createElement("script");
            script.attr("type", "text/javascript");
            // Script text also goes in as data, so code such as "a < b && c" is written without
            // entity escaping.
            script.appendChild(new DataNode(customResource.getJs()));
            doc.head().appendChild(script);
        }
    }



    public static class CheckboxReplaceProcessor implements HtmlDocumentProcessor {

        @Override
        public void process(Document document) {
            // getAllElements returns the body itself plus every descendant, in document order.
            Elements children = document.body().getAllElements();
            for (Element element : children) {
                DocxToHtmlConverter.replaceCheckbox(element);
            }
        }
    }

    /**
     * Callback that receives the parsed Jsoup document after all built-in steps and custom
     * resources; it edits the tree in place, and its changes appear in the string that convert
     * returns.
     */
    public interface HtmlDocumentProcessor {
        void process(Document document);
    }

    /**
     * 自定义资源
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CustomResource {
        /**
         * 自定义CSS添加到HTML文档头部
         */
        private String css;
        /**
         * 自定义Js添加到HTML文档头部
         */
        private String js;
    }

}
