package com.alvizo.scanning

import java.io.File

/**
 * Use the class as target for ScanPicture
 * @see ImageWriter
 */
class ImageWriterTiff(file: File) : ImageWriter() {
    init {
        // Opens the target file at construction using the anchor inherited from the base class.
        open(anchor, file)
    }

    private external fun open(holder: Any, file: File)
}
