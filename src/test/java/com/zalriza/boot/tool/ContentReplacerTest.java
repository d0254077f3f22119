/*
 * Tests DocContentReplacer and DocxContentReplacer, which replace keys in Word files and return
 * either bytes or a temporary file. The shared ordered map lets one key's replacement be caught by
 * a later entry. The .doc case reads a sample from the classpath and checks its text through HWPF.
 * The .docx case builds its source in memory with XWPF, so keys can sit in the body, a table, the
 * header, the footer, and across two runs. It then reads the byte result and the file result with
 * the same extractor.
 */
package com.zalriza.boot.tool;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class ContentReplacerTest {

    // applied in order: "{name}" first becomes "{who}", which the next entry turns into "Alice"
    private static final Map<String, String> MAP = new LinkedHashMap<>();
    static {
        // Worked through in order: "Dear {name}" becomes "Dear {who}", then "Dear Alice".
        MAP.put("{name}", "{who}");
        MAP.put("{who}", "Alice");
        MAP.put("{city}", "上海");
    }

    @Test
    void docReplacedToBytesAndTempFile() throws IOException {
        // Each call opens a fresh resource stream, since a stream cannot be read twice.
        byte[] bytes = DocContentReplacer.replaceToBytes(doc(), MAP);
        assertThat(docText(new ByteArrayInputStream(bytes))).contains("Dear Alice, welcome to 上海.");

        File temp = DocContentReplacer.replaceToTemp(doc(), MAP);
        try (FileInputStream in = new FileInputStream(temp)) {
            // The .doc suffix on the temp file matches the input format.
            assertThat(temp.getName()).endsWith(".doc");
            assertThat(docText(in)).contains("Dear Alice, welcome to 上海.");
        } finally {
            // Deleting in finally removes the temp file even when an assertion fails.
            temp.delete();
        }
    }

    @Test
    void docxReplacedInBodyTablesHeaderAndFooterToBytesAndTempFile() throws IOException {
        byte[] source;
        // The source is built once as bytes, and each replacer call then gets its own stream over
        // them.
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText("Dear {name}, welcome to {city}.");
            // a key split over two runs is left as it is
            document.createParagraph().createRun().setText("split {na");
            document.getLastParagraph().createRun().setText("me}");
            document.createTable(1, 1).getRow(0).getCell(0).setText("cell {city}");
            document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("header {name}");
            document.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("footer {city}");
            document.write(out);
            // The bytes are taken after write, while the output stream is still open.
            source = out.toByteArray();
        }

        byte[] bytes = DocxContentReplacer.replaceToBytes(new ByteArrayInputStream(source), MAP);
        File temp = DocxContentReplacer.replaceToTemp(new ByteArrayInputStream(source), MAP);
        try (FileInputStream in = new FileInputStream(temp)) {
            assertThat(temp.getName()).endsWith(".docx");
            // Both outputs go through the same checks, so the bytes and the file must agree.
            for (InputStream result : new InputStream[]{new ByteArrayInputStream(bytes), in}) {
                try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(result))) {
                    // doesNotContain shows every {city} was replaced, and that no key stopped
                    // halfway at {who}.
                    assertThat(extractor.getText()).contains("Dear Alice, welcome to 上海.", "split {name}",
                            "cell 上海", "header Alice", "footer 上海").doesNotContain("{city}", "{who}");
                }
            }
        } finally {
            temp.delete();
        }
    }

    private static InputStream doc() {
        // getResourceAsStream returns null when the resource is missing.
        return ContentReplacerTest.class.getResourceAsStream("/tool/replace.doc");
    }

    private static String docText(InputStream in) throws IOException {
        try (HWPFDocument document = new HWPFDocument(in)) {
            // getRange().text() gives the text of the whole document as one string.
            return document.getRange().text();
        }
    }
}
