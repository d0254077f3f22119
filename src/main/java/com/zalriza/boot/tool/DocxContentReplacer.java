/*
 * Rewrites text in a DOCX by applying plain find-and-replace pairs to every run in the body
 * paragraphs, the top-level tables and each header and footer (their paragraphs and tables), then
 * serializing the edited document. The two public entry points differ only in where the output
 * goes: replaceToBytes writes into memory, and replaceToTemp writes into a new temp file that is
 * deleted again if reading, replacing or writing fails. Both pass through replace, which makes
 * every edit on the in-memory XWPFDocument before a single write. Text is swapped run by run, so
 * formatting survives, but a key is only found when its whole text sits inside one run.
 */
package com.zalriza.boot.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * DOCX文档文本内容替换工具类(生成替换后文档)
 */
public class DocxContentReplacer {

    /**
     * 替换DOCX文档内容并返回字节数组
     *
     * @param inputStream 源docx文档输入流
     * @param replaceMap 替换规则集合（key：原始值，value：替换值）
     * @return 替换后的文档字节数组
     * @throws IOException IO异常
     */
    public static byte[] replaceToBytes(InputStream inputStream, Map<String, String> replaceMap) throws IOException {
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                replace(document, baos, replaceMap);
                // Taken only after replace has returned, so document.write has already filled the
                // buffer.
                return baos.toByteArray();
            }
        }
    }

    /**
     * 替换DOCX文档内容并生成临时文件
     *
     * @param inputStream 源docx文档输入流
     * @param replaceMap 替换规则集合（key：原始值，value：替换值）
     * @return 生成的临时文件
     * @throws IOException IO异常
     */
    public static File replaceToTemp(InputStream inputStream, Map<String, String> replaceMap) throws IOException {
        // Created before the document is parsed so that a failed parse can still be cleaned up in
        // the catch below; File.createTempFile picks a unique name starting with replace_docx_ and
        // ending in .docx in the default temp directory.
        File tempFile = File.createTempFile("replace_docx_", ".docx");
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                replace(document, fileOutputStream, replaceMap);
            }
            // Reached only after the inner try has closed the FileOutputStream, so the returned
            // file is complete on disk.
            return tempFile;
        } catch (IOException | RuntimeException e) {
            // A document that cannot be read or written leaves no temp file behind
            tempFile.delete();
            throw e;
        }
    }

    /**
     * 核心替换方法
     *
     * @param document 待替换的XWPFDocument对象
     * @param replaceMap    替换规则集合（key：原始值，value：替换值）
     */
    private static void replace(XWPFDocument document, OutputStream outputStream, Map<String, String> replaceMap) throws IOException {
        // All four passes must run before document.write, which serializes whatever state the
        // document holds at that moment.
        replaceParagraph(document, replaceMap);
        replaceTable(document, replaceMap);
        replaceHeader(document, replaceMap);
        replaceFooter(document, replaceMap);
        document.write(outputStream);
    }

    /**
     * 替换正文段落中的文本
     *
     * @param document 待替换的XWPFDocument对象
     * @param replaceMap    替换规则
     */
    private static void replaceParagraph(XWPFDocument document, Map<String, String> replaceMap) {
        // getParagraphs covers only the top-level body paragraphs; text inside tables is reached
        // through replaceTable instead.
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            replaceTextInParagraph(paragraph, replaceMap);
        }
    }

    /**
     * 替换文档中所有表格里的文本
     *
     * @param document 待替换的XWPFDocument对象
     * @param replaceMap    替换规则
     */
    private static void replaceTable(XWPFDocument document, Map<String, String> replaceMap) {
        // Walks table, row, cell and paragraph, and hands each paragraph to the same run-level
        // replacement used for the body.
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        replaceTextInParagraph(paragraph, replaceMap);
                    }
                }
            }
        }
    }

    /**
     * 替换页眉中的文本
     *
     * @param document 待替换的XWPFDocument对象
     * @param replaceMap    替换规则
     */
    private static void replaceHeader(XWPFDocument document, Map<String, String> replaceMap) {
        // A header can hold both loose paragraphs and tables, so both are walked, each down to the
        // same per-paragraph routine.
        for (XWPFHeader header : document.getHeaderList()) {
            // 替换页眉段落
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                replaceTextInParagraph(paragraph, replaceMap);
            }
            // 替换页眉表格
            for (XWPFTable table : header.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            replaceTextInParagraph(paragraph, replaceMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * 替换页脚中的文本
     *
     * @param document 待替换的XWPFDocument对象
     * @param replaceMap    替换规则
     */
    private static void replaceFooter(XWPFDocument document, Map<String, String> replaceMap) {
        // Mirrors replaceHeader for every footer part, covering its paragraphs and its table
        // cells.
        for (XWPFFooter footer : document.getFooterList()) {
            // 替换页脚段落
            for (XWPFParagraph paragraph : footer.getParagraphs()) {
                replaceTextInParagraph(paragraph, replaceMap);
            }
            // 替换页脚表格
            for (XWPFTable table : footer.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            replaceTextInParagraph(paragraph, replaceMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * 替换段落中的文本
     *
     * @param paragraph 待替换的段落
     * @param replaceMap    替换规则
     */
    private static void replaceTextInParagraph(XWPFParagraph paragraph, Map<String, String> replaceMap) {
        for (XWPFRun run : paragraph.getRuns()) {
            // Only the run's text at position 0 is read and written back.
            String runText = run.getText(0);
            // isBlank skips null, empty and whitespace-only runs, so such runs are never
            // rewritten.
            if (StringUtils.isBlank(runText)) continue;
            String newText = runText;
            // Rules are applied one after another to the growing result in the map's iteration
            // order, so the output of one rule can be matched by a later rule: with an ordered map
            // {"A"->"B", "B"->"C"}, the run text "AB" becomes "BB" and then "CC".
            for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                // String.replace substitutes every non-overlapping occurrence literally, with no
                // regex. An empty key inserts the value between all characters ("ab" with ""->"x"
                // gives "xaxbx"), and a null key or value throws NullPointerException, which
                // replaceToTemp treats like any other failure.
                newText = newText.replace(entry.getKey(), entry.getValue());
            }
            // Only changed runs are written back; untouched runs keep their content as it was.
            if (!newText.equals(runText)) {
                run.setText(newText, 0);
            }
        }
    }

}
