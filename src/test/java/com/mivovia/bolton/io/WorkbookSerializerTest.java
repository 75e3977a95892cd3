/*
 * Builds a two-sheet workbook with WorkbookBuilder, writes it with WorkbookSerializer to a
 * temporary .xlsx file, then opens that file as a zip and parses its XML parts. It checks that the
 * package parts exist, the sheet order and names, a shared string containing markup characters, a
 * merged range, a plain number and a date stored as a serial day. It also follows each cell's
 * style index to the bold font and the custom number format. Two helpers parse a named part,
 * failing when it is absent, and read a cell's value.
 */
package com.mivovia.bolton.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivovia.bolton.spreadsheet.Dimensions;
import com.mivovia.bolton.spreadsheet.FontBuilder;
import com.mivovia.bolton.spreadsheet.RowBuilder;
import com.mivovia.bolton.spreadsheet.Style;
import com.mivovia.bolton.spreadsheet.StyleBuilder;
import com.mivovia.bolton.spreadsheet.TextDecoration;
import com.mivovia.bolton.spreadsheet.WorkbookBuilder;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkbookSerializerTest {

    @Test
    public void writesSheetsValuesStylesAndMerges() throws Exception {
        // With this option the number cell is expected to carry no t attribute, as checked for B1
        // below.
        WorkbookBuilder book = WorkbookBuilder.newBuilder().disableNumberTypeAttribute();
        Style bold = StyleBuilder.newBuilder()
                .setFont(FontBuilder.newBuilder().setDecorations(TextDecoration.BOLD).build()).build();
        Style date = StyleBuilder.newBuilder().setFormat("yyyy-MM-dd HH:mm:ss").build();
        book.newSheet().setName("Data").newRow().newCell().setStringValue("Plot <A & B>")
                .setStyle(bold).setDimensions(new Dimensions(3, 1));
        RowBuilder row = book.newSheet().setName("Events").newRow();
        // skipCell leaves column A empty, so the number lands in B1 and the date in C1.
        row.skipCell().newCell().setNumberValue(42.5);
        // 2020-01-02 12:00 local time is serial day 43832.5
        row.newCell().setDateValue(new GregorianCalendar(2020, 0, 2, 12, 0).getTime()).setStyle(date);

        File file = File.createTempFile("book", ".xlsx");
        file.deleteOnExit();
        new WorkbookSerializer().writeToFile(book.build(), file);

        try (ZipFile zip = new ZipFile(file)) {
            // These three parts are only parsed, which fails the test if any is missing or is not
            // well-formed XML.
            parse(zip, "[Content_Types].xml");
            parse(zip, "_rels/.rels");
            parse(zip, "xl/_rels/workbook.xml.rels");
            NodeList sheets = parse(zip, "xl/workbook.xml").getElementsByTagName("sheet");
            // item(1) is the second sheet element, so sheets in workbook.xml must follow creation
            // order.
            assertEquals("Events", ((Element) sheets.item(1)).getAttribute("name"));

            Element title = (Element) parse(zip, "xl/worksheets/sheet1.xml").getElementsByTagName("c").item(0);
            assertEquals("A1", title.getAttribute("r"));
            // The value of a t="s" cell is an index into the shared string table, which the next
            // assertion follows to get back the text with < and & intact.
            assertEquals("s", title.getAttribute("t"));
            assertEquals("A1:C1", ((Element) parse(zip, "xl/worksheets/sheet1.xml")
                    .getElementsByTagName("mergeCell").item(0)).getAttribute("ref"));
            assertEquals("Plot <A & B>", parse(zip, "xl/sharedStrings.xml").getElementsByTagName("si")
                    .item(Integer.parseInt(text(title))).getTextContent());

            NodeList cells = parse(zip, "xl/worksheets/sheet2.xml").getElementsByTagName("c");
            Element number = (Element) cells.item(0);
            Element day = (Element) cells.item(1);
            assertEquals("B1", number.getAttribute("r"));
            assertFalse(number.hasAttribute("t"));
            // A delta of 0 requires 42.5 to be written exactly, while the date allows 1e-9 for
            // rounding in the day fraction.
            assertEquals(42.5, Double.parseDouble(text(number)), 0);
            assertEquals("C1", day.getAttribute("r"));
            // 43832 whole days plus 0.5 for noon; because the expected value comes from a
            // local-time calendar, the serializer must convert without any time-zone shift.
            assertEquals(43832.5, Double.parseDouble(text(day)), 1e-9);

            Document styles = parse(zip, "xl/styles.xml");
            Element cellXfs = (Element) styles.getElementsByTagName("cellXfs").item(0);
            NodeList xfs = cellXfs.getElementsByTagName("xf");
            // A cell's s attribute indexes the xf list in cellXfs, whose fontId and numFmtId in
            // turn index the font and numFmt lists.
            Element titleXf = (Element) xfs.item(Integer.parseInt(title.getAttribute("s")));
            Element font = (Element) styles.getElementsByTagName("font")
                    .item(Integer.parseInt(titleXf.getAttribute("fontId")));
            assertEquals(1, font.getElementsByTagName("b").getLength());
            Element dayXf = (Element) xfs.item(Integer.parseInt(day.getAttribute("s")));
            // Only the first numFmt is read, so the date format must be the only custom format
            // written.
            Element format = (Element) styles.getElementsByTagName("numFmt").item(0);
            assertEquals(format.getAttribute("numFmtId"), dayXf.getAttribute("numFmtId"));
            assertEquals("yyyy-MM-dd HH:mm:ss", format.getAttribute("formatCode"));
            // In SpreadsheetML, format ids below 164 are reserved for built-in formats, so a
            // custom format must take 164 or more.
            assertTrue(Integer.parseInt(format.getAttribute("numFmtId")) >= 164);
        }
    }

    /**
     * Reads the first v child of a cell; a cell without one makes item(0) null and the call throws
     * a NullPointerException.
     */
    private static String text(Element cell) {
        return cell.getElementsByTagName("v").item(0).getTextContent();
    }

    /**
     * Looks up a part by its path in the zip and parses it with a fresh DOM parser; the assertion
     * message names the part when it is missing.
     */
    private static Document parse(ZipFile zip, String part) throws Exception {
        ZipEntry entry = zip.getEntry(part);
        assertTrue(part, entry != null);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(entry));
    }
}
