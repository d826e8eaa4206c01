package com.alvizo.scanning

import java.io.File

/**
 * Use ImageWriter::write() instead.
 */
@Deprecated(message = "Use ImageWriter.write() instead.")
interface ImageFileWriter {
    /**
     * Write image to file
     * @param image image as file boundary
     * @param orientation orientation of source image
     * @param text OCR result as words/glyphs
     * @param textOrientation orientation of OCR processing image for mapping OCR result to source image
     */
    fun writeFile(
        image: File,
        orientation: ScanOrientation,
        text: ScanText?,
        textOrientation: ScanOrientation
    )
}
