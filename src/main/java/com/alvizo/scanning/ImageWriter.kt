package com.alvizo.scanning

import java.io.Closeable
import java.io.File

/**
 * Closeable with a native close, so wrap use in use {} to release the native writer.
 */
abstract class ImageWriter : ScanningSdkLibrary.Instance(), Closeable {
    /**
     * Width and height may each be Extensible or Fixed; margins must always be Fixed.
     */
    class Paper(
        @JvmField val width: Dimension,
        @JvmField val height: Dimension,
        @JvmField val margins: Dimension.Fixed
    ) {
        enum class Size {
            Letter,
            Legal,
            A3,
            A4,
            A5,
            B4,
            B5,
            Executive,
            US4x6,
            US4x8,
            US5x7,
            COMM10,
            BusinessCard
        }
        enum class Orientation {
            Auto,
            Portrait,
            Landscape
        }
    }
    /**
     * Extensible is a single shared object; Fixed pairs a value with its units.
     */
    interface Dimension {
        enum class Units {
            Millimeters,
            Inches,
            Dpi72
        }
        data object Extensible: Dimension
        class Fixed(@JvmField val value: Float, @JvmField val units: Units): Dimension
    }

    /**
     * Setup paper
     */
    external fun setupPaper(paper: Paper, orientation: Paper.Orientation)

    /**
     * Setup fixed standard paper size.
     * @param paperSize Paper size
     * @param orientation Paper orientation
     */
    external fun setupPaperSize(paperSize: Paper.Size, orientation: Paper.Orientation)

    /**
     * Set footer text
     * @param text Footer main text
     * @param url Footer URL
     * @param height Footer height
     */
    external fun setupFooter(text: String, url: String, height: Dimension)

    /**
     * Write collecting images & OCR to file.
     * @param image input and output source
     */
    external fun write(image: ScanPicture): File?

    external override fun close()
}
