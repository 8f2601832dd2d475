// Stand-in for the PDF viewer library's DefaultScrollHandle, the scroll bar beside the pages:
// the stand-in PDFView draws nothing, so there is no bar to show or hide.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }

    public void hideDelayed() {
    }
}
