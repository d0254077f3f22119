/*
 * Tests DocxToHtmlConverter on a docx built in memory whose two paragraphs hold ballot box
 * characters. The full call uses CHECKBOX_REPLACE_PROCESSOR and a CustomResource of CSS and
 * script. It checks the HTML5 head, the injected style, the CDATA-wrapped script, the dropped
 * inline style on the page div, and a checkbox input for each box, checked only for U+2611. The
 * HTML is then fed to HtmlToPdfConverter. A last call with neither processor nor resources leaves
 * the boxes as characters and adds no input or script.
 */
package com.zalriza.boot.tool;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import com.zalriza.boot.tool.DocxToHtmlConverter.CustomResource;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

class DocxToHtmlConverterTest {

    @Test
    void docxBecomesFullHtml5DocumentWithCheckboxesAndCustomResources() throws IOException {
        byte[] docx;
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // the styles part and the section (page size, margins) that Word always writes
            document.createStyles();
            CTSectPr section = document.getDocument().getBody().addNewSectPr();
            // Section sizes are in twentieths of a point: 11906 / 20 = 595.3pt width and 1440 / 20
            // = 72.0pt margin, the style the page div came with.
            section.addNewPgSz().setW(BigInteger.valueOf(11906));
            section.addNewPgMar().setLeft(BigInteger.valueOf(1440));
            // Three boxes over two paragraphs, one U+2611 and two U+25A1, hence 3 inputs with 1
            // checked.
            document.createParagraph().createRun().setText("同意  \u2611 yes  \u25A1 no");
            document.createParagraph().createRun().setText("again \u25A1");
            document.write(out);
            docx = out.toByteArray();
        }

        String html = DocxToHtmlConverter.convert(new ByteArrayInputStream(docx),
                DocxToHtmlConverter.CHECKBOX_REPLACE_PROCESSOR, new CustomResource("body > div { font-family: SimSun; }", "var x = 1 && 2 > 1;"));
        Document doc = Jsoup.parse(html);
        assertThat(doc.select("head > meta[charset]").attr("charset")).isEqualTo("UTF-8");
        assertThat(doc.select("head > meta[name=viewport]").attr("content")).isEqualTo("width=device-width, initial-scale=1.0");
        assertThat(doc.select("head > style").html()).contains("body { white-space: pre-wrap; }", "body > div { font-family: SimSun; }");
        // JavaScript line comments hide the CDATA markers from the script, while the markers keep
        // && and > unescaped in the XHTML.
        assertThat(doc.select("head > script").html()).isEqualTo("//<![CDATA[\nvar x = 1 && 2 > 1;\n//]]>");
        // the page div came as style="width:595.3pt;margin-left:72.0pt;"
        assertThat(doc.body().child(0).hasAttr("style")).isFalse();
        // The input stays inline in the same paragraph, right after the text.
        assertThat(html).contains("<p>同意  <input").doesNotContain("\u2611", "\u25A1");
        assertThat(doc.select("input[type=checkbox]")).hasSize(3);
        assertThat(doc.select("input[type=checkbox][checked]")).hasSize(1);

        // the XHTML feeds HtmlToPdfConverter, which turns the inputs back into box characters
        try (PDDocument pdf = Loader.loadPDF(HtmlToPdfConverter.convert(html))) {
            // Unchecked boxes come back from the PDF as U+2610, not the U+25A1 of the source.
            assertThat(new PDFTextStripper().getText(pdf)).contains("同意", "\u2611", "\u2610");
        }

        // without a processor the boxes stay characters; without resources nothing is injected
        String plain = DocxToHtmlConverter.convert(new ByteArrayInputStream(docx));
        assertThat(plain).contains("\u2611", "\u25A1").doesNotContain("<input", "<script");
    }
}
