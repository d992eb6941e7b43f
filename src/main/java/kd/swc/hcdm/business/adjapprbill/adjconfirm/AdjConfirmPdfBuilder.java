/*
 * Writes a one-page PDF by hand. The text is drawn with text operators into a content stream,
 * seven objects are serialized in order, and a cross-reference table records each object's byte
 * offset so readers can locate them. Object numbers are fixed by list position (catalog 1, pages
 * 2, page 3, fonts 4 to 6, content 7), and the references inside each object depend on that order.
 * Text is written as hex UCS-2 codes for the Chinese CID font.
 */
package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 调薪确认书 PDF：一页 A4，标题加正文各行。中文用 PDF 阅读器自带的宋体（STSong-Light，UCS-2 编码），
 * 不嵌入字体。
 */
public class AdjConfirmPdfBuilder {

    /**
     * Characters on one body line; longer lines wrap.
     */
    private static final int LINE_CHARS = 36;

    /**
     * Builds the PDF of the title and the body lines.
     *
     * @return the bytes of the PDF file
     */
    public static byte[] build(String title, List<String> lines) {
        // Starts the text at x 72, y 780 with a 24-point leading, so each T* moves down one line.
        // The title is 16-point and the body 12-point.
        StringBuilder content = new StringBuilder("BT\n/F1 16 Tf\n72 780 Td\n24 TL\n");
        content.append(hex(title)).append(" Tj\n/F1 12 Tf\n");
        for (String line : lines) {
            // The start == 0 test lets an empty line still emit one blank line; a 40-char line
            // splits into pieces of 36 and 4.
            for (int start = 0; start == 0 || start < line.length(); start += LINE_CHARS) {
                content.append("T* ").append(hex(line.substring(start, Math.min(line.length(), start + LINE_CHARS))))
                        .append(" Tj\n");
            }
        }
        content.append("ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >>"
                + " /Contents 7 0 R >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
                + " /DescendantFonts [5 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 6 0 R"
                + " /DW 1000 /W [1 95 500] >>");
        objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
                + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        // The length is counted in chars, which equals bytes because every character of the stream
        // is ASCII.
        objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each offset is taken before its object is written, so it marks the object's first
            // byte.
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        // The xref starts with entry 0, the free-list head, so its count is the object count plus
        // one.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is a ten-digit offset with generation 0, marked in use.
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    /**
     * The text as a PDF hex string of its UCS-2 codes.
     */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder("<");
        for (char c : text.toCharArray()) {
            // Each char becomes four hex digits, e.g. 'A' becomes 0041.
            hex.append(String.format("%04X", (int) c));
        }
        return hex.append('>').toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // ASCII is enough, since all text reaching here, including the hex strings, is ASCII.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
