package com.lornerix.interweb.ui

import java.io.File

/** Load state of a PDF document. */
internal sealed interface PdfLoadState {
    data object Loading : PdfLoadState
    /**
     * Both fields are non-null, so a Loaded state always has a page count and a file.
     */
    data class Loaded(val pageCount: Int, val file: File) : PdfLoadState
    data class Error(val message: String) : PdfLoadState
}
