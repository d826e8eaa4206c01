package com.alvizo.scanning

import java.io.File

/**
 * Use the class as target for ScanPicture
 * @see ImageWriter
 */
class ImageWriterPdf(file: File) : ImageWriter(), ImageFileWriter {
    /**
     * Opens the target file at construction using the anchor inherited from
     * ScanningSdkLibrary.Instance, so each writer is bound to one file.
     */
    init {
        open(anchor, file)
    }

    private external fun open(holder: Any, file: File)

    /**
     * Define what fonts will be used for draw text layer in Pdf document
     * @param fontFiles A collection of files that contain a TrueType fonts (*.ttf). Every font becomes available both in regular and bold styles.
     * Please note the order the fonts to search glyphs.
     */
    external fun setFontFiles(fontFiles: Iterable<File>)

    /**
     * Define what fonts will be used for draw text layer in Pdf document
     * @param fontFiles A collection of files that contain a pairs of TrueType fonts (*.ttf). Every font becomes available both in regular and bold styles.
     * The collection should contain [regular] [bold] pairs of fonts, for example: Arial, Arial Black, Helvetica, Helvetica Black, etc.
     * Please note the order the fonts to search glyphs.
     */
    external fun setTextFontFiles(fontFiles: Iterable<File>)

    external fun showHiddenText(value: Boolean)

    /**
     * Image compression parameters for internal drawing
     */
    class ImageCompression internal constructor(compressionRate: Float) : ScanningSdkLibrary.Instance() {
        // The native object is created with the given rate, which the docs give as a compressed
        // size in the range 0..1.
        init {
            create(compressionRate)
        }

        /**
         * Create the object with specified compression rate
         * The compression rate specifies compressed size as [0..1]
         */
        private external fun create(compressionRate: Float)

        // The constructor is internal, so outside this module instances come only from these
        // presets.
        companion object {
            /**
             * Extreme Compression
             */
            @JvmStatic
            external fun getExtreme() : ImageCompression

            /**
             * High Compression
             */
            @JvmStatic
            external fun getHigh() : ImageCompression

            /**
             * Low Compression
             */
            @JvmStatic
            external fun getLow(): ImageCompression

            /**
             * Lossless Compression
             */
            @JvmStatic
            external fun getLossless(): ImageCompression

            /**
             * Medium Compression
             */
            @JvmStatic
            external fun getMedium(): ImageCompression
        }
    }

    /**
     * Implements the deprecated ImageFileWriter path; the annotation names ImageWriter.write() as
     * its replacement.
     */
    external override fun writeFile(
        image: File,
        orientation: ScanOrientation,
        text: ScanText?,
        textOrientation: ScanOrientation
    )

    /**
     * Takes one of the preset ImageCompression instances from the companion.
     */
    external fun setImageCompression(imageCompression: ImageCompression)
}
