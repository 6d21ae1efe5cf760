package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

/**
 * Stand-in for iText 5's PdfWriter (iText is AGPL, not used here): hands on to OpenPDF's writer.
 */
public class PdfWriter {

    /**
     * This gives OpenPDF's writer, not an iText PdfWriter.
     */
    public static com.lowagie.text.pdf.PdfWriter getInstance(Document document, OutputStream os) {
        return com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
    }
}
