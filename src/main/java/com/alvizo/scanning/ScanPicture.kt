package com.alvizo.scanning

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Size
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ScanPicture: ScanningSdkLibrary.Instance {
    companion object {
        /**
         * Bit values (0x01, 0x02, 0x04) so they can be combined with `or` into the createBitmap
         * flags argument.
         */
        const val DISPLAY_BITMAP = 0x01
        const val FIT_TO_TEXTURE = 0x02
        const val FIT_TO_HARDWARE = 0x04

        /**
         * Load a picture from a stream.
         *
         * @param stream where the image data is coming from
         * @return a new picture ready for use
         */
        fun load(stream: InputStream): ScanPicture {
            // Only path to the private stream constructor; the picture is filled by native code
            // from the stream.
            return ScanPicture(stream)
        }
    }

    // Backing fields which are read and written by native code.

    // A persistent field which will be unchanged after creation
    private var hasImage: Boolean = false
    /**
     * lateinit fields are filled by native code; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var size: Size
    private lateinit var scope: ScanCutout

    // A persistent field which will be unchanged unless updated by user through set-method
    private var colorHint: Int = 0
    private var shadows: Boolean = false
    private lateinit var orientation: ScanOrientation

    // A field which can be updated by user through set-method
    private lateinit var scanText: ScanText

    // A field which can be updated by user through set-method
    private var pageNumber: Int = 0

    /**
     * Create a new picture from content URI using the application's [Context].
     *
     * @param context application support
     * @param contentUri URI that comes from a content provider
     *  in your own package or a system package such as Media
     * @param compatMode try to use advanced decoder but fall back to [BitmapFactory] if exception occurs
     *
     * @see ScanningSdkLibrary.loadImage
     */
    @JvmOverloads
    constructor(context: Context, contentUri: Uri, compatMode: Boolean = false) {
        // The decoded bitmap belongs to this constructor, so it is recycled right after create;
        // create must be done with its pixels by then.
        val (bitmap, metadata) = ScanningSdkLibrary.loadImage(context, contentUri, compatMode)
        with(bitmap) {
            create(anchor, this, metadata)
            recycle()
        }
    }

    /**
     * Create a new picture from file.
     *
     * @param imageFile the image file to use
     * @param compatMode try to use advanced decoder but fall back to [BitmapFactory] if exception occurs
     *
     * @see ScanningSdkLibrary.loadImage
     */
    @JvmOverloads
    constructor(imageFile: File, compatMode: Boolean = false) {
        val (bitmap, metadata) = ScanningSdkLibrary.loadImage(imageFile, compatMode)
        with(bitmap) {
            create(anchor, this, metadata)
            recycle()
        }
    }

    /**
     * Create a new picture from flat file in the directory where AAR library file is located.
     *
     * @param assets an [AssetManager] to use
     * @param path the path to the file within asset directory of AAR package
     * @param compatMode try to use advanced decoder but fall back to [BitmapFactory] if exception occurs
     *
     * @see ScanningSdkLibrary.loadImage
     */
    @JvmOverloads
    @Throws(IOException::class)
    constructor(assets: AssetManager, path: String, compatMode: Boolean = false) {
        val (bitmap, metadata) = ScanningSdkLibrary.loadImage(assets, path, compatMode)
        with(bitmap) {
            create(anchor, this, metadata)
            recycle()
        }
    }

    @JvmOverloads
    constructor(bitmap: Bitmap, metadata: Bundle = Bundle.EMPTY) {
        // Unlike the loading constructors, the caller keeps this bitmap and it is not recycled
        // here. An immutable bitmap is rejected before any native call.
        if (!bitmap.isMutable) throw ScanningSdkException("Cannot create picture from immutable bitmap.")
        create(anchor, bitmap, metadata)
    }

    constructor(source: ScanPicture) {
        // The new picture is independent of source; later setters on it do not touch source.
        duplicate(anchor, source)
    }

    /**
     * Private so streams are only read through the companion load().
     */
    private constructor(stream: InputStream) {
        load(anchor, stream)
    }

    private external fun duplicate(anchor: Any, source: ScanPicture)

    private external fun create(anchor: Any, bitmap: Bitmap, metadata: Bundle)

    private external fun load(anchor: Any, stream: InputStream)

    external fun write(stream: OutputStream, packed: Boolean)

    /**
     * Use a [ScanReader] to recognize text from the picture.
     *
     * @param reader An OCR functionality used
     * @param callback Optional callback to receive the processed image for display and do some other work (e.g. update UI)
     */
    @JvmOverloads
    external fun read(reader: ScanReader, callback: ScanReader.DisplayCallback? = null)

    external fun refine(features: Iterable<RefineFeature>)

    @JvmOverloads
    external fun resize(width: Int, height: Int, uniform: Boolean = false)

    external fun detectOrientation(detector: ScanDetector): Boolean

    /**
     * flags is a combination of DISPLAY_BITMAP, FIT_TO_TEXTURE and FIT_TO_HARDWARE; 0 means none
     * of them.
     */
    @JvmOverloads
    external fun createBitmap(flags: Int = 0, orientation: ScanOrientation = ScanOrientation.Undefined, outTransform: Matrix? = null): Bitmap

    external fun detectCutout(): ScanCutout

    external fun getHasImage(): Boolean

    @JvmName("getSize")
    external fun getSize(): Size

    @JvmName("getScope")
    external fun getScope(): ScanCutout

    @JvmName("getColorHint")
    external fun getColorHint(): Int

    @JvmName("setColorHint")
    external fun setColorHint(value: Int)

    @JvmName("getOrientation")
    external fun getOrientation(): ScanOrientation

    @JvmName("setOrientation")
    external fun setOrientation(value: ScanOrientation)

    @JvmName("getShadows")
    external fun getShadows(): Boolean

    @JvmName("setShadows")
    external fun setShadows(value: Boolean)

    @JvmName("getScanText")
    external fun getScanText(): ScanText

    @JvmName("setScanText")
    external fun setScanText(value: ScanText)

    @JvmName("getPageNumber")
    external fun getPageNumber(): Int

    @JvmName("setPageNumber")
    external fun setPageNumber(value: Int)

    /**
     * This string does not define the whole state, but gives you useful information about this instance.
     */
    external override fun toString(): String
}

/**
 * Returns this picture if it already has the requested orientation, or a copy with that orientation otherwise.
 */
fun ScanPicture.withOrientation(newOrientation: ScanOrientation): ScanPicture {
    // May return the receiver itself, so callers must not assume they got a separate copy.
    if (newOrientation == getOrientation()) {
        return this
    }
    // Copy first so the receiver's orientation stays unchanged.
    val picture = ScanPicture(this)
    picture.setOrientation(newOrientation)
    return picture
}

fun ScanPicture.rectify(cutout: ScanCutout) {
    // Wraps the cutout as the single feature of a one-element set.
    refine(setOf(RefineFeature.Rectify.WithCutout(cutout)))
}

fun ScanPicture.display() {
    refine(setOf(RefineFeature.Display.Normal))
}

/**
 * Reads through the native getter, not the backing field.
 */
val ScanPicture.hasText: Boolean
    get() = getScanText().isTextReady()

/**
 * Convenience overload that forwards the width and height of size.
 */
fun ScanPicture.resize(size: Size, uniform: Boolean = false) {
    resize(size.width, size.height, uniform)
}
