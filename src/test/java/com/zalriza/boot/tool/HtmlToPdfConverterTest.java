/*
 * Tests HtmlToPdfConverter on several fronts: Chinese and Latin HTML with checkboxes and a forced
 * page break, an optional watermark on each page, and a static registry of custom fonts. Two
 * helpers read results back with PDFBox. text returns one page's text, sorted by position, or
 * joined into one line when unsorted. fonts lists a page's fonts without their subset prefixes.
 * The registry is shared by all conversions, so the second test removes each font it adds before
 * the next check, and clears the registry in finally.
 */
package com.zalriza.boot.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class HtmlToPdfConverterTest {

    /**
     * Families are named in English and in Chinese, and page-break-before puts the last paragraph
     * on page two.
     */
    private static final String HTML = "<html><head><meta charset=\"UTF-8\" /></head>"
            + "<body style=\"font-family: SimSun;\"><p>合同 Contract No. 2024-05</p>"
            + "<p style=\"font-family: SimHei;\">甲方 Party A: 100</p>"
            + "<p>A <input type=\"checkbox\" checked=\"\" /> B <input type='checkbox' /></p>"
            + "<p style=\"page-break-before: always; font-family: 黑体;\">第二页</p></body></html>";

    @Test
    void htmlBecomesPdfWithChineseTextCheckboxesAndWatermarkOnEveryPage() throws IOException {
        byte[] pdf = HtmlToPdfConverter.convert(HTML);
        // Split on line breaks, page one has exactly three lines, with the checked box read as
        // U+2611 and the unchecked one as U+2610.
        assertThat(text(pdf, 1, true).split("\\R")).containsExactly("合同 Contract No. 2024-05", "甲方 Party A: 100", "A \u2611 B \u2610");
        assertThat(text(pdf, 2, true)).contains("第二页");
        // the ASCII is drawn with SimSun and SimHei too, every font embedded
        assertThat(fonts(pdf, 1)).containsExactlyInAnyOrder("BousungEG-Light-GB", "WenQuanYiMicroHei", "DejaVuSans");

        String watermark = "机密文件 CONFIDENTIAL 2024-05";
        // The overload with a string draws that text as a watermark on each page.
        byte[] marked = HtmlToPdfConverter.convert(HTML, watermark);
        try (PDDocument document = Loader.loadPDF(marked)) {
            assertThat(document.getNumberOfPages()).isEqualTo(2);
        }
        // Read unsorted, since the watermark is rotated and would scatter into lines otherwise.
        assertThat(text(marked, 1, false)).contains("合同 Contract No. 2024-05", watermark);
        assertThat(text(marked, 2, false)).contains("第二页", watermark);
        assertThat(fonts(marked, 2)).containsExactlyInAnyOrder("BousungEG-Light-GB", "WenQuanYiMicroHei");
    }

    @Test
    void customFontsAreAddedRemovedAndRefusedWithBadPath() throws IOException {
        String html = "<html><body><p style=\"font-family: Mine;\">自定义</p></body></html>";
        // The bundled SimHei font is copied to a temp file, so a file: path can be registered and
        // then deleted.
        File font = File.createTempFile("font_", ".ttf");
        try (InputStream in = HtmlToPdfConverter.class.getResourceAsStream("/fonts/simhei.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            // a family nobody registered falls back to a built-in font that has no Chinese glyphs
            assertThat(text(HtmlToPdfConverter.convert(html), 1, false)).doesNotContain("自定义");

            // file() adds the prefix, so getFontGroup is keyed by "file:" plus the path and maps
            // it to the families, here only Mine.
            HtmlToPdfConverter.addCustomFont("Mine", HtmlToPdfConverter.file(font.getPath()));
            assertThat(HtmlToPdfConverter.getFontGroup().get("file:" + font.getPath())).containsExactly("Mine");
            assertThat(text(HtmlToPdfConverter.convert(html), 1, false)).contains("自定义");

            HtmlToPdfConverter.removeCustomFont("Mine");
            // Removing its one family leaves the registry empty.
            assertThat(HtmlToPdfConverter.getCustomFonts()).isEmpty();
            assertThat(text(HtmlToPdfConverter.convert(html), 1, false)).doesNotContain("自定义");

            // a path without prefix is refused, and one bad path in a batch stores none of it
            assertThatThrownBy(() -> HtmlToPdfConverter.addCustomFont("Bad", font.getPath()))
                    .isInstanceOf(IllegalArgumentException.class);
            Map<String, String> fonts = new HashMap<>();
            fonts.put("Mine", HtmlToPdfConverter.classpath("fonts/simhei.ttf"));
            // A blank path makes the whole batch fail.
            fonts.put("Bad", " ");
            assertThatThrownBy(() -> HtmlToPdfConverter.addCustomFonts(fonts)).isInstanceOf(IllegalArgumentException.class);
            // Mine, valid by itself, was not stored either.
            assertThat(HtmlToPdfConverter.getCustomFonts()).isEmpty();

            // a prefixed path to a missing file is taken, and fails the conversion until removed
            HtmlToPdfConverter.addCustomFont("Gone", HtmlToPdfConverter.file(font.getPath() + ".missing"));
            // The failure message names the missing path.
            assertThatThrownBy(() -> HtmlToPdfConverter.convert(html)).hasMessageContaining(".missing");
            HtmlToPdfConverter.removeCustomFont("Gone");
            // With Gone removed, conversion works again.
            assertThat(HtmlToPdfConverter.convert(html)).isNotEmpty();
        } finally {
            // Clearing in finally keeps fonts from this test out of every later conversion.
            HtmlToPdfConverter.clearCustomFonts();
            font.delete();
        }
    }

    private static Set<String> fonts(byte[] pdf, int page) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // Pages are 1-based here, while getPage is 0-based.
            PDResources resources = document.getPage(page - 1).getResources();
            Set<String> names = new HashSet<>();
            for (COSName name : resources.getFontNames()) {
                PDFont font = resources.getFont(name);
                // an embedded subset is named ABCDEF+Name
                names.add(font.isEmbedded() ? font.getName().substring(7) : "not embedded: " + font.getName());
            }
            return names;
        }
    }

    private static String text(byte[] pdf, int page, boolean sorted) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // sorted lines put the boxes in reading order; the rotated watermark is read unsorted,
            // one glyph a line, so those lines are joined
            stripper.setSortByPosition(sorted);
            // Start and end on the same page limit the text to that one page.
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            String text = stripper.getText(document);
            return sorted ? text : text.replaceAll("\\R", "");
        }
    }
}
