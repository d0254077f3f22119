/*
 * Turns an HTML string into PDF bytes with openhtmltopdf and can then draw one rotated, centered
 * text watermark on every page with PDFBox. Font names map to font paths: defaults are set once in
 * the static block, and custom fonts can be added or removed at runtime. Each change rebuilds a
 * map from path to names, and convert reads that map. Font bytes are read once per path and kept
 * in FONT_CACHE until clearFontCache, shared by convert, preloadFonts and the watermark step. The
 * watermark overloads render first and then reload the finished PDF to draw on it.
 */
package com.zalriza.boot.tool;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * HTML转PDF工具类
 */
public class HtmlToPdfConverter {

    /**
     * 字体缓存，key为字体路径，value为字体文件的字节数组
     */
    private static final Map<String, byte[]> FONT_CACHE = new ConcurrentHashMap<>();

    /**
     * 默认字体映射，key为字体名称，value为字体路径
     */
    private static final Map<String, String> DEFAULT_FONTS = new HashMap<>();

    /**
     * 自定义字体映射，key为字体名称，value为字体路径
     */
    private static final Map<String, String> CUSTOM_FONTS = new ConcurrentHashMap<>();

    /**
     * 字体组，key为字体路径，value为使用该路径的字体名称集合
     */
    private static volatile Map<String, Set<String>> FONT_GROUP_BY_PATH = new ConcurrentHashMap<>();

    /**
     * 类路径资源前缀
     */
    private static final String CLASSPATH_PREFIX = "classpath:";

    /**
     * 文件路径前缀
     */
    private static final String FILE_PREFIX = "file:";

    static {
        // 初始化默认字体映射
        DEFAULT_FONTS.put("SimSun", CLASSPATH_PREFIX + "/fonts/simsun.ttf");
        // This name points at the same file as SimSun, so both names land in one group and the
        // file is read only once.
        DEFAULT_FONTS.put("宋体", CLASSPATH_PREFIX + "/fonts/simsun.ttf");
        DEFAULT_FONTS.put("SimHei", CLASSPATH_PREFIX + "/fonts/simhei.ttf");
        DEFAULT_FONTS.put("黑体", CLASSPATH_PREFIX + "/fonts/simhei.ttf");
        DEFAULT_FONTS.put("DejaVu Sans", CLASSPATH_PREFIX + "/fonts/DejaVuSans.ttf");

        // 初始化字体组
        updateFontGroup();
    }

    /**
     * 将HTML转换为PDF
     *
     * @param htmlContent HTML内容
     * @return PDF字节数组
     * @throws IOException 转换过程中的IO异常
     */
    public static byte[] convert(String htmlContent) throws IOException {
        // 替换复选框为字符

        htmlContent = htmlContent.replaceAll("<input[^>]*type=[\"']checkbox[\"'][^>]*checked[^>]*>",
                "<span style=\"font-family: 'DejaVu Sans';\">☑</span>").replaceAll("<input[^>]*type=[\"']checkbox[\"'][^>]*>",
                "<span style=\"font-family: 'DejaVu Sans';\">☐</span>");

        // 创建PDF渲染器
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // A new builder is made per call; across calls, conversions share only the font cache
            // and the current font group.
            PdfRendererBuilder builder = new PdfRendererBuilder();

            // 添加字体
            // 使用字体路径作为键来组织字体
            for (Map.Entry<String, Set<String>> entry : FONT_GROUP_BY_PATH.entrySet()) {
                // The map iterated is whichever group was current when the loop began; updates
                // swap the field, so this conversion keeps its snapshot.
                String fontPath = entry.getKey();
                Set<String> fonts = entry.getValue();
                // Any registered path that cannot be loaded makes the whole conversion throw, even
                // if the HTML never uses that font.
                byte[] fontData = loadFont(fontPath);
                // Each name gets its own supplier, and every supplier opens a fresh stream over
                // one shared array; for example, SimSun and 宋体 both read the one simsun.ttf array.
                for (String fontName : fonts) {
                    // 按需创建字体输入流，同一路径的字体共享同一字节数组
                    builder.useFont(() -> new ByteArrayInputStream(fontData), fontName);
                }
            }

            // The second argument is the base URI, passed as null here.
            builder.withHtmlContent(htmlContent, null);
            // 将输出流传递给builder
            builder.toStream(outputStream);
            // Rendering happens here and writes into outputStream, so fonts, content and target
            // must all be set before this call.
            builder.run();
            // The bytes are taken after run has finished; closing a ByteArrayOutputStream has no
            // effect on them.
            return outputStream.toByteArray();
        }
    }

    /**
     * 将HTML转换为带水印的PDF
     *
     * @param htmlContent HTML内容
     * @param watermark   水印文本
     * @return PDF字节数组
     * @throws IOException 转换过程中的IO异常
     */
    public static byte[] convert(String htmlContent, String watermark) throws IOException {
        // 首先将HTML转换为PDF
        byte[] pdfBytes = convert(htmlContent);

        // 然后在PDF上添加水印
        return addWatermarkToPdf(pdfBytes, watermark);
    }

    /**
     * 将HTML转换为带水印的PDF
     *
     * @param htmlContent HTML内容
     * @param watermark   水印文本
     * @param fontSize 水印文本大小
     * @param opacity  水印透明度(0.0-1.0)
     * @param r        水印文本颜色R值(0-255)
     * @param g        水印文本颜色G值(0-255)
     * @param b        水印文本颜色B值(0-255)
     * @return PDF字节数组
     * @throws IOException 转换过程中的IO异常
     */
    public static byte[] convert(String htmlContent, String watermark, float fontSize, float opacity, float r,
                                 float g, float b) throws IOException {
        // 首先将HTML转换为PDF
        byte[] pdfBytes = convert(htmlContent);

        // 然后在PDF上添加水印
        return addWatermarkToPdf(pdfBytes, watermark, fontSize, opacity, r, g, b);
    }

    /**
     * 添加自定义字体
     *
     * @param name 字体名称
     * @param path 字体路径，必须包含前缀 classpath: 或 file:
     *             <p>
     *             使用示例：
     *             HtmlToPdfConverter.addCustomFont("MyFont", "classpath:/fonts/myfont.ttf");
     *             HtmlToPdfConverter.addCustomFont("MyFont", "file:C:/fonts/myfont.ttf");
     *             <p>
     *             或者使用辅助方法：
     *             HtmlToPdfConverter.addCustomFont("MyFont", HtmlToPdfConverter.classpath("/fonts/myfont.ttf"));
     *             HtmlToPdfConverter.addCustomFont("MyFont", HtmlToPdfConverter.file("C:/fonts/myfont.ttf"));
     */
    public static void addCustomFont(String name, String path) {
        // 检查字体路径是否有效
        validateFontPath(path);
        // A name already present is overwritten; a name equal to a default, for example "SimSun",
        // takes over from the default path on the next rebuild.
        CUSTOM_FONTS.put(name, path);
        // Only names and paths change here; the font bytes are read lazily when a conversion or
        // preload first needs them.
        updateFontGroup();
    }

    /**
     * 添加多个自定义字体
     *
     * @param fonts 字体映射，key为字体名称，value为字体路径，必须包含前缀 classpath: 或 file:
     *              <p>
     *              使用示例：
     *              Map<String, String> fonts = new ConcurrentHashMap<>();
     *              fonts.put("MyFont1", "classpath:/fonts/myfont1.ttf");
     *              fonts.put("MyFont2", "file:C:/fonts/myfont2.ttf");
     *              HtmlToPdfConverter.addCustomFonts(fonts);
     */
    public static void addCustomFonts(Map<String, String> fonts) {
        // A null map is ignored without error.
        if (fonts != null) {
            // 检查所有字体路径是否有效
            for (String path : fonts.values()) {
                // Every path is checked before anything is stored, so one invalid path leaves
                // CUSTOM_FONTS unchanged; only values are checked, not names.
                validateFontPath(path);
            }
            CUSTOM_FONTS.putAll(fonts);
            updateFontGroup();
        }
    }

    /**
     * 验证字体路径是否有效
     *
     * @param path 字体路径
     */
    private static void validateFontPath(String path) {
        // isBlank rejects null, empty and whitespace-only paths alike.
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("字体路径不能为空");
        }

        // Only the prefix is checked here; whether the file or resource exists is found out later,
        // in loadFont.
        if (!path.startsWith(CLASSPATH_PREFIX) && !path.startsWith(FILE_PREFIX)) {
            throw new IllegalArgumentException("字体路径必须包含明确的前缀: " + CLASSPATH_PREFIX + " 或 " + FILE_PREFIX + "，当前路径: " + path);
        }
    }

    /**
     * 移除自定义字体
     *
     * @param name 字体名称
     */
    public static void removeCustomFont(String name) {
        // Removing an unknown name changes nothing but still rebuilds; removing a custom name that
        // overrode a default brings the default path back.
        CUSTOM_FONTS.remove(name);
        updateFontGroup();
    }

    /**
     * 清除所有自定义字体
     */
    public static void clearCustomFonts() {
        // Defaults stay registered; only runtime additions are dropped.
        CUSTOM_FONTS.clear();
        updateFontGroup();
    }

    /**
     * 获取已注册的自定义字体
     *
     * @return 自定义字体映射，key为字体名称，value为字体路径
     */
    public static Map<String, String> getCustomFonts() {
        // A copy is returned, so callers cannot change the registry through it.
        return new HashMap<>(CUSTOM_FONTS);
    }

    /**
     * 清除字体缓存以释放内存
     */
    public static void clearFontCache() {
        // Later conversions read the fonts again from their sources; the font group is not
        // affected.
        FONT_CACHE.clear();
    }

    /**
     * 预加载字体到缓存中
     *
     * @param fontPaths 需要预加载的字体路径集合
     */
    public static void preloadFonts(Collection<String> fontPaths) throws IOException {
        // Paths are handled in order; a failure stops the loop, and fonts loaded before it stay
        // cached.
        for (String fontPath : fontPaths) {
            // 检查字体路径是否有效
            validateFontPath(fontPath);
            loadFont(fontPath);
        }
    }

    /**
     * 获取已缓存的字体列表
     *
     * @return 已缓存字体路径集合
     */
    public static Set<String> getCachedFonts() {
        // This is the cache's own key set, so it reflects later loads and clears.
        return FONT_CACHE.keySet();
    }

    /**
     * 获取按路径组织的字体名称映射
     *
     * @return 字体路径与字体名称的映射
     */
    public static Map<String, Set<String>> getFontGroup() {
        // Only the outer map is copied; the name sets are those held by the current group.
        return new HashMap<>(FONT_GROUP_BY_PATH);
    }

    /**
     * 构建使用classpath:前缀的字体路径
     *
     * @param path 字体路径，不需要包含classpath:前缀
     * @return 完整的字体路径，包含classpath:前缀
     */
    public static String classpath(String path) {
        // Blank input throws instead of producing a bare prefix.
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("路径不能为空");
        }

        // 确保路径以 / 开头
        if (!path.startsWith("/")) {
            // For example, "fonts/a.ttf" becomes "classpath:/fonts/a.ttf". The leading slash makes
            // Class.getResourceAsStream resolve from the classpath root rather than this class's
            // package.
            path = "/" + path;
        }

        return CLASSPATH_PREFIX + path;
    }

    /**
     * 构建使用file:前缀的字体路径
     *
     * @param path 字体路径，不需要包含file:前缀
     * @return 完整的字体路径，包含file:前缀
     */
    public static String file(String path) {
        // Blank input throws; anything else is accepted, as in file("C:/fonts/x.ttf") giving
        // "file:C:/fonts/x.ttf".
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("路径不能为空");
        }

        // 对于file:前缀，不需要特殊处理路径
        return FILE_PREFIX + path;
    }

    /**
     * 加载字体并使用缓存
     *
     * @param path 字体路径，必须包含前缀 classpath: 或 file:
     * @return 字体字节数组
     * @throws IOException 加载字体过程中的IO异常
     */
    private static synchronized byte[] loadFont(String path) throws IOException {
        // 检查缓存
        if (FONT_CACHE.containsKey(path)) {
            // The method is synchronized, so callers asking for the same uncached path wait, and
            // the file is read once; all loads are serialized.
            return FONT_CACHE.get(path);
        }

        byte[] fontData;
        // The prefix picks the source and only the prefix is stripped; for example,
        // "classpath:/fonts/simsun.ttf" becomes the resource path "/fonts/simsun.ttf".
        if (path.startsWith(CLASSPATH_PREFIX)) {
            // 处理类路径资源
            String resourcePath = path.substring(CLASSPATH_PREFIX.length());
            try (InputStream inputStream = HtmlToPdfConverter.class.getResourceAsStream(resourcePath)) {
                // getResourceAsStream returns null when no such resource exists.
                if (inputStream == null) {
                    throw new RuntimeException("找不到类路径字体文件: " + resourcePath);
                }
                fontData = IoUtil.readBytes(inputStream);
            }
        } else if (path.startsWith(FILE_PREFIX)) {
            // 处理文件路径
            String filePath = path.substring(FILE_PREFIX.length());
            File fontFile = new File(filePath);
            // A missing path and a directory are rejected with separate messages.
            if (!fontFile.exists()) {
                throw new RuntimeException("找不到字体文件: " + filePath);
            }
            if (!fontFile.isFile()) {
                throw new RuntimeException("字体路径不是文件: " + filePath);
            }
            // 将文件内容读取到字节数组中
            fontData = FileUtil.readBytes(fontFile);
        } else {
            // Paths that passed validateFontPath, and all default paths, never reach this branch.
            throw new IllegalArgumentException("不支持的字体路径格式: " + path);
        }

        // 将加载的字体数据缓存
        FONT_CACHE.put(path, fontData);

        // On any failure an exception is thrown before the put, so nothing is cached and the next
        // call tries again.
        return fontData;
    }

    /**
     * 更新字体组
     */
    private static synchronized void updateFontGroup() {
        // A new group is built and then published whole, so a running conversion never sees it
        // half built
        Map<String, Set<String>> fontGroupByPath = new ConcurrentHashMap<>();

        // 合并默认字体和自定义字体
        Map<String, String> allFonts = new HashMap<>(DEFAULT_FONTS);
        // Custom entries are applied after defaults, so a custom name wins over a default of the
        // same name.
        allFonts.putAll(CUSTOM_FONTS);

        // 按路径组织字体
        for (Map.Entry<String, String> entry : allFonts.entrySet()) {
            // With defaults only, the result has three groups: simsun.ttf to {SimSun, 宋体},
            // simhei.ttf to {SimHei, 黑体}, DejaVuSans.ttf to {DejaVu Sans}.
            String fontName = entry.getKey();
            String fontPath = entry.getValue();
            // 添加字体名到对应路径的组中
            fontGroupByPath.computeIfAbsent(fontPath, k -> new HashSet<>()).add(fontName);
        }
        FONT_GROUP_BY_PATH = fontGroupByPath;
    }

    /**
     * 在PDF上添加水印
     *
     * @param pdfBytes  原始PDF字节数组
     * @param watermark 水印文本
     * @return 带水印的PDF字节数组
     * @throws IOException 处理过程中的IO异常
     */
    private static byte[] addWatermarkToPdf(byte[] pdfBytes, String watermark) throws IOException {
        // Default style: size 32, opacity 0.1, black.
        return addWatermarkToPdf(pdfBytes, watermark, 32, 0.1f, 0, 0, 0);
    }

    /**
     * 在PDF上添加水印
     *
     * @param pdfBytes  原始PDF字节数组
     * @param watermark 水印文本
     * @param fontSize 水印文本大小
     * @param opacity  水印透明度(0.0-1.0)
     * @param r        水印文本颜色R值(0-255)
     * @param g        水印文本颜色G值(0-255)
     * @param b        水印文本颜色B值(0-255)
     * @return 带水印的PDF字节数组
     * @throws IOException 处理过程中的IO异常
     */
    private static byte[] addWatermarkToPdf(byte[] pdfBytes, String watermark, float fontSize, float opacity, float r,
                                            float g, float b) throws IOException {
        // The PDF produced by convert is parsed again; the document and the stream are both closed
        // when the block ends.
        try (PDDocument document = Loader.loadPDF(pdfBytes);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // 加载支持中文的字体（使用默认中文字体路径）
            String chineseFontPath = DEFAULT_FONTS.get("SimSun");
            // The watermark always uses the default SimSun path from DEFAULT_FONTS; a custom font
            // registered as SimSun does not change it.
            byte[] fontBytes = loadFont(chineseFontPath);
            if (fontBytes == null) {
                throw new RuntimeException("找不到字体文件: /fonts/simsun.ttf");
            }
            PDType0Font font;
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(fontBytes)) {
                // The font is loaded into this document, so it has to be loaded again for each
                // PDF.
                font = PDType0Font.load(document, inputStream);
            }

            // 创建图形状态以设置透明度
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            // 设置透明度 (0.0为完全透明, 1.0为完全不透明)
            gs.setNonStrokingAlphaConstant(opacity);
            gs.setAlphaSourceFlag(true);

            // 计算水印文本的宽度和高度
            float textWidth = font.getStringWidth(watermark) * fontSize / 1000;
            // Font metrics are in units of 1/1000 em, so a string width of 2000 at size 32 gives
            // 64 points, and an ascent of 800 gives a height of 25.6 points.
            float textHeight = font.getFontDescriptor().getAscent() / 1000 * fontSize;

            // 遍历每一页添加水印
            for (PDPage page : document.getPages()) {
                // Centering uses the media box size.
                PDRectangle mediaBox = page.getMediaBox();
                float pageWidth = mediaBox.getWidth();
                float pageHeight = mediaBox.getHeight();

                // APPEND draws after the existing page content, so the text lies on top of it; the
                // true argument compresses the new stream.
                try (PDPageContentStream contentStream = new PDPageContentStream(document, page,
                        PDPageContentStream.AppendMode.APPEND, true)) {
                    // 设置透明度
                    contentStream.setGraphicsStateParameters(gs);

                    // 设置文本颜色，将RGB值转换为0.0-1.0范围
                    contentStream.setNonStrokingColor(r / 255f, g / 255f, b / 255f);

                    // 计算水印位置（页面中央）
                    float x = pageWidth / 2;
                    float y = pageHeight / 2;

                    // 调整位置以确保水印居中显示
                    float centeredX = x - (textWidth / 2);
                    // Subtracting half the text size from the page center gives the lower-left
                    // corner that would center unrotated text.
                    float centeredY = y - (textHeight / 2);

                    // 开始文本块
                    contentStream.beginText();
                    contentStream.setFont(font, fontSize);

                    // 设置文本矩阵以旋转文本（45度角）
                    AffineTransform at = new AffineTransform();
                    // 设置旋转点为文本中心点
                    at.translate(centeredX + (textWidth / 2), centeredY + (textHeight / 2));
                    // 旋转45度
                    at.rotate(Math.toRadians(45));
                    // 设置位置偏移
                    at.translate(-textWidth / 2, -textHeight / 2);
                    // Adding half the size back makes the pivot the page center; for an A4 page of
                    // 595x842 with text 200 by 25.6, that is (297.5, 421). After the 45 degree
                    // turn, the baseline starts at (-100, -12.8) in the rotated frame, so the
                    // text's middle sits on the pivot.
                    contentStream.setTextMatrix(new Matrix(at));

                    // 显示水印文本
                    contentStream.showText(watermark);

                    // 结束文本块
                    contentStream.endText();
                }
            }
            // Saved only after every page has its watermark stream.
            document.save(outputStream);
            return outputStream.toByteArray();
        }
    }
}
