// Stand-in for the PDF viewer library's FitPolicy: how a page is scaled to the view.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, // the page is as wide as the view
    BOTH   // the whole page fits in the view
}
