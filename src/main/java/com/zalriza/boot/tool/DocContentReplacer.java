package com.zalriza.boot.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.util.TempFile;

/**
 * DOC文档文本内容替换工具（生成替换后文档）
 */
public class DocContentReplacer {

    /**
     * 替换DOC文档内容并返回字节数组
     *
     * @param inputStream 源文档输入流
     * @param replaceMap  替换规则集合（key：原始值，value：替换值）
     * @return 替换后的文档字节数组
     * @throws IOException IO异常
     */
    public static byte[] replaceToBytes(InputStream inputStream, Map<String, String> replaceMap) throws IOException {
        try (HWPFDocument document = new HWPFDocument(inputStream)) {
            // 使用ByteArrayOutputStream直接获取字节数组
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                replace(document, baos, replaceMap);
                return baos.toByteArray();
            }
        }
    }

    /**
     * 替换DOC文档内容并生成临时文件
     *
     * @param inputStream 源文档输入流
     * @param replaceMap  替换规则集合（key：原始值，value：替换值）
     * @return 生成的临时文件
     * @throws IOException IO异常
     * @mark DOC文件生成时设置类型后缀
     */
    public static File replaceToTemp(InputStream inputStream, Map<String, String> replaceMap) throws IOException {
        // The returned file belongs to the caller, who must delete it when done.
        File tempFile = TempFile.createTempFile("replace_doc_", ".doc");
        try (HWPFDocument document = new HWPFDocument(inputStream)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                replace(document, fileOutputStream, replaceMap);
            }
        } catch (IOException | RuntimeException e) {
            // A document that cannot be read or written leaves no temp file behind
            tempFile.delete();
            throw e;
        }
        return tempFile;
    }

    /**
     * 核心替换方法
     *
     * @param document 待替换的Doc对象
     * @param replaceMap    替换规则集合（key：原始值，value：替换值）
     */
    private static void replace(HWPFDocument document, OutputStream outputStream, Map<String, String> replaceMap) throws IOException {
        Range range = document.getRange();
        // Entries are applied to the whole range in the map's iteration order, and each entry
        // works on the result of the ones before it. With an ordered map {"A"→"B", "B"→"C"}, an
        // "A" in the document ends up as "C".
        replaceMap.forEach(range::replaceText);
        // The document is written only after every entry has been applied, so the output contains
        // all the replacements.
        document.write(outputStream);
    }

}
