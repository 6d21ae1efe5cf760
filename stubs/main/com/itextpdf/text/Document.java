package com.itextpdf.text;

/**
 * Stand-in for iText 5's Document (iText is AGPL, not used here): OpenPDF's Document, which also
 * takes the stand-in Image.
 */
public class Document extends com.lowagie.text.Document {

    public boolean add(Image image) {
        return add(image.image);
    }
}
