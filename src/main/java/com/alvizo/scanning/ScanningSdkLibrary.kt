/*
 * Loads the native scanning library, registers the application and a license key with it, and
 * decodes images into a bitmap plus a metadata Bundle. Every Instance subclass built through the
 * no-argument constructor reads createLibrary, so the library loads before its first native call.
 * The shared anchor field is replaced by load() and passed to native license checks. Each
 * loadImage decodes pixels, opens the source again to read EXIF metadata, then adjusts the
 * orientation keys according to whether the decoder already rotated the pixels. Deprecated helpers
 * stash or retrieve pictures and build orientation matrices, and unpackLanguageFile writes a
 * traineddata file through the native Helper.
 */
package com.alvizo.scanning

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.alvizo.support.SdkTagger
import com.alvizo.support.Tag
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.EnumSet

object ScanningSdkLibrary : Tag by SdkTagger("ScanningSdkLibrary") {
    @Suppress("SpellCheckingInspection")
    private const val ASSETS_LICENSE = "alvizo/scanning/"

    /**
     * Compile-time switch: when false, every loadImage takes the BitmapFactory path even on API
     * 28+, so ORIENTATION stays as read from EXIF.
     */
    private const val USE_IMAGE_DECODER = true

    /**
     * Metadata Bundle keys that callers may read; among these four, readMetadata only writes ISO.
     */
    const val SHADOWS = "SHADOWS"
    const val COLOR_HINT= "COLOR_HINT"
    const val ISO = "ISO"
    const val DEVICE = "DEVICE"

    // Do NOT export to an application
    private const val FLASH = "FLASH"
    private const val ORIENTATION = "ORIENTATION"
    private const val TARGET_ORIENTATION = "TARGET_ORIENTATION"

    // Force a native library loading
    private val createLibrary by lazy {
        // Kotlin lazy caches only a successful result, so if loadLibrary throws, the next access
        // to createLibrary tries again.
        try {
            System.loadLibrary("scanning")
        } catch (ex: Throwable) {
            // Any Throwable, including UnsatisfiedLinkError, is wrapped with the original kept as
            // the cause.
            throw ScanningSdkException(
                "Cannot load native library\n${ex.message}", ex)
        }
    }

    /**
     * Holds the application and license key on the native side; anchor keeps the current one
     * referenced.
     */
    private class Anchor : Instance {
        companion object {
            /**
             * Built with the private constructor, so creating this placeholder loads no native
             * code.
             */
            internal val undefined = Anchor()
        }

        private external fun create(application: Application, licenseKey: String)

        /**
         * super() runs before the body, so the library is loaded before the native create is
         * called.
         */
        internal constructor(application: Application, licenseKey: String) : super() {
            create(application, licenseKey)
        }

        // Placeholder anchor: doesn't load the native library
        private constructor() : super(Unit)
    }

    // Loads the native library before the 1st native call
    abstract class Instance {
        /** Link to created in native a library object instance */
        @Suppress("unused")
        private var _instance: Long = 0

        /** Anchor for a static AppContext in a native library */
        protected val anchor: Any = ScanningSdkLibrary.anchor

        /**
         * Reading the lazy property forces the library load; the anchor field above captures
         * whichever anchor is current when the object is built, and a later load() does not change
         * it.
         */
        protected constructor() {
            @Suppress("UNUSED_EXPRESSION")
            createLibrary
        }

        /**
         * The Unit parameter only distinguishes this constructor, which skips library loading.
         */
        protected constructor(@Suppress("UNUSED_PARAMETER") dummy: Unit) {
        }

        /**
         * Called by the garbage collector before the object is reclaimed, which runs native code.
         */
        external fun finalize()
    }

    class Helper : Instance() {
        @Deprecated("Will be removed.")
        @JvmOverloads
        external fun makeTransform(orientation: ScanOrientation,
            width: Int = 0, height: Int = 0): Matrix?

        external fun unpackLanguage(source: InputStream, destination: OutputStream)
    }

    /**
     * The component functions allow destructuring, as in val (bitmap, metadata) = image.
     */
    class Image(val bitmap: Bitmap, val metadata: Bundle) {
        operator fun component1() = bitmap

        operator fun component2() = metadata
    }

    // No check for anchor's instance; Do check, if AppContext must be destroyed
    private var anchor = Anchor.undefined

    /**
     * Returns false when no key file was found, but still creates an anchor with the empty key.
     */
    @JvmStatic
    fun load(application: Application) : Boolean {
        val licenseKey = readKeyFromAssets(application)
        load(application, licenseKey)
        return licenseKey.isNotEmpty()
    }

    @JvmStatic
    fun load(application: Application, @Suppress("SameParameterValue") resId: Int) {
        load(application, application.getString(resId))
    }

    @JvmStatic
    fun load(application: Application, licenseKey: String) {
        // Each call replaces the shared anchor; instances created earlier keep the old one.
        anchor = Anchor(application, licenseKey)
    }

    @JvmStatic
    @JvmOverloads
    fun isLicenceValid(flags: EnumSet<Feature> = Feature.NONE) = isLicenceValid(anchor, flags)

    @JvmStatic
    private external fun isLicenceValid(anchor: Any, flags: EnumSet<Feature>) : Boolean

    // Try different combination to get a key file
    private fun readKeyFromAssets(application: Application) : String {
        // Candidates are tried in order and the first asset that opens wins; for package a.b the
        // first path tried is alvizo/scanning/a.b.key, and only its first line is returned.
        val assets = application.assets
        @Suppress("SpellCheckingInspection")
        for (file in arrayOf("${application.packageName}.key",
            application.packageName,
            "licence.key", "license.key",
            "licence", "license",
            "key", )) {
            try {
                assets.open("$ASSETS_LICENSE$file").use { asset ->
                    return asset.bufferedReader(Charset.forName("US-ASCII")).readLine()
                }
            } catch(ignore: IOException) {
            }
        }

        log.e("Cannot read the license file from assets")
        // An empty string signals that no candidate could be opened.
        return String()
    }

    @Throws(IOException::class)
    internal fun loadImage(assets: AssetManager, path: String,
        compatMode: Boolean) : Image {
        val bitmap: Bitmap
        val transformed: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && USE_IMAGE_DECODER) {
            // API-28
            val source = ImageDecoder.createSource(assets, path)
            bitmap = ImageDecoder.decodeBitmap(source)
            { decoder, _, _ ->
                // Create a mutable Bitmap
                decoder.isMutableRequired = true
                // Mutable lets the pixels be changed in place; unpremultiplied keeps color
                // channels not multiplied by alpha.
                decoder.isUnpremultipliedRequired = true
            }
            // ImageDecoder applies the EXIF orientation while decoding, so the pixels are already
            // upright.
            transformed = true
        } else {
            bitmap = checkNotNull(assets.open(path)).use { checkNotNull(BitmapFactory.decodeStream(it)) }
            transformed = false
        }

        // Decoding consumed the first stream, so the asset is opened again to read EXIF.
        val metadata = checkNotNull(assets.open(path)).use { readMetadata(it) }
        transformOrientation(metadata, transformed, compatMode)

        return Image(bitmap, metadata)
    }

    internal fun loadImage(context: Context, contentUri: Uri,
        compatMode: Boolean) : Image {
        // Every failure, including the IllegalStateException from checkNotNull, is rethrown as
        // ScanningSdkException naming the URI.
        return try {
            val bitmap: Bitmap
            val transformed: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && USE_IMAGE_DECODER) {
                // API-28
                val source = ImageDecoder.createSource(context.contentResolver, contentUri)
                bitmap = ImageDecoder.decodeBitmap(source)
                { decoder, _, _ ->
                    // Create a mutable Bitmap
                    decoder.isMutableRequired = true
                    decoder.isUnpremultipliedRequired = true
                }
                transformed = true
            } else {
                // openInputStream may return null; checkNotNull turns that into an exception
                // caught below.
                bitmap = checkNotNull(context.contentResolver.openInputStream(contentUri)).use {
                    checkNotNull(BitmapFactory.decodeStream(it)) }
                transformed = false
            }
            val metadata = checkNotNull(context.contentResolver.openInputStream(contentUri)).use { readMetadata(it) }

            transformOrientation(metadata, transformed, compatMode)
            Image(bitmap, metadata)
        } catch (ex: Throwable) {
            throw ScanningSdkException(
                ex, "Cannot open image URI %s", contentUri)
        }
    }

    /**
     * Same flow as the URI overload, reading from the file twice.
     */
    internal fun loadImage(imageFile: File,
        compatMode: Boolean) : Image {
        return try {
            val bitmap: Bitmap
            val transformed: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && USE_IMAGE_DECODER) {
                // API-28
                val source = ImageDecoder.createSource(imageFile)
                bitmap = ImageDecoder.decodeBitmap(source)
                { decoder, _, _ ->
                    // Create a mutable Bitmap
                    decoder.isMutableRequired = true
                    decoder.isUnpremultipliedRequired = true
                }
                transformed = true
            } else {
                bitmap = imageFile.inputStream().use {
                    checkNotNull(BitmapFactory.decodeStream(it)) }
                transformed = false
            }

            val metadata = imageFile.inputStream().use { readMetadata(it) }
            transformOrientation(metadata, transformed, compatMode)

            Image(bitmap, metadata)
        } catch(ex: Throwable) {
            throw ScanningSdkException(
                ex, "Cannot open image file %s",imageFile.toString())
        }
    }

    /**
     * Example: EXIF orientation 6 on the decoder path with compatMode gives TARGET_ORIENTATION 6
     * and ORIENTATION Normal; without compatMode the 6 is lost. A missing ORIENTATION reads as 0.
     * On the BitmapFactory path the Bundle is left unchanged.
     */
    private fun transformOrientation(metadata: Bundle, transformed: Boolean, compatMode: Boolean) {
        if (transformed) {
            // Pixels are already transformed
            if (compatMode) {
                // Move the original ORIENTATION to TARGET_ORIENTATION
                 metadata.putInt(TARGET_ORIENTATION, metadata.getInt(ORIENTATION))
            }
            metadata.putInt(ORIENTATION, ScanOrientation.Normal.toInt())
        }
    }

    private fun readMetadata(stream: InputStream) : Bundle {
        val metadata = Bundle()
        // The Bundle is always new, so every containsKey check is false and EXIF is parsed on the
        // first attribute read.
        val exifInterface by lazy { ExifInterface(stream) }

        metadata.apply {
            // ExifInterface.TAG_ORIENTATION
            if (!containsKey(ORIENTATION)) {
                val orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                // Undefined is not stored, so an absent key means unknown.
                if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    putInt(ORIENTATION, orientation)
                }
            }

            // ExifInterface.TAG_SENSITIVITY_TYPE
            // Get ISO
            if (!containsKey(ISO)) {
                // Only sensitivity type 0 (unknown) or 3 (ISO speed) is trusted as an ISO value;
                // other types store nothing.
                when (exifInterface.getAttributeInt(
                    ExifInterface.TAG_SENSITIVITY_TYPE, 0)) {
                    // Unknown or ISO speed
                    0, 3 -> {
                        exifInterface.getAttributeInt(
                            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0).apply {
                            // An ISO of 0 is treated as missing.
                            if (this != 0) {
                                putInt(ISO, this)
                            }
                        }
                    }
                }
            }

            // ExifInterface.TAG_FLASH
            if (!containsKey(FLASH)) {
                exifInterface.apply {
                    // The default of -1, used when the tag is absent, maps to UNDEFINED.
                    val flashMode = flashModeFromExif(getAttributeInt(
                        ExifInterface.TAG_FLASH, -1))
                    if (flashMode != FlashMode.UNDEFINED) {
                        putInt(FLASH, flashMode.toInt())
                    }
                }
            }
        }
        return metadata
    }

    /**
     * Map Exif flashMode to {@link FlashMode}
     */
    private fun flashModeFromExif(exifFlash: Int) : FlashMode =
        when (exifFlash) {
            -1 -> FlashMode.UNDEFINED
            // Every value listed here has bit 0 clear, and every FIRED value below has it set;
            // unlisted values such as 0x03 fall to UNDEFINED.
            0x00, 0x08, 0x10, 0x14, 0x18,
            0x20, 0x30, 0x50, 0x58 -> FlashMode.NOT_FIRED
            0x01, 0x05, 0x07, 0x09, 0x0D, 0x0F,
            0x19, 0x1D, 0x1F,
            0x41, 0x45, 0x47, 0x49, 0x4D, 0x4F,
            0x59, 0x5D, 0x5F -> FlashMode.FIRED
            else -> FlashMode.UNDEFINED
        }

    @Deprecated("Removed!", ReplaceWith("ScanPicture.write()"))
    @JvmStatic
    @Throws(IOException::class)
    fun stashPicture(context: Context, picture: ScanPicture, autoDelete: Boolean = false) : Uri {
        // Files go under the app cache in alvizo/scanning; createTempFile throws IOException
        // if the directory could not be made.
        val workset = File(context.cacheDir,"alvizo/scanning").apply {
            mkdirs()
        }
        @Suppress("SpellCheckingInspection")
        return File.createTempFile("px-", ".png", workset).apply {
            if (autoDelete) {
                // The file is removed only when the VM exits normally.
                deleteOnExit()
            }
            outputStream().use {
                picture.write(it, false) }
        }.toUri()
    }

    @Deprecated("Removed!", ReplaceWith("ScanPicture.write()"))
    @JvmStatic
    @Throws(IOException::class)
    fun stashPicture(picture: ScanPicture, file: File) : Uri {
        // Writes into the given file, replacing any existing content.
        return file.apply {
            outputStream().use {
                picture.write(it, false) }
        }.toUri()
    }

    @Deprecated("Removed!", ReplaceWith("ScanPicture.load()"))
    @JvmStatic
    @Throws(IOException::class)
    fun retrievePicture(context: Context, uri: Uri) : ScanPicture {
        // A null stream becomes an IOException naming the URI.
        return context.contentResolver.openInputStream(uri)?.use {
            ScanPicture.load(it) }?: throw IOException("Cannot open input stream for $uri")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun unpackLanguageFile(languageFile: File, languagesDir: File) : String {
        // Are there languages ?
        if (!languagesDir.isDirectory or !languagesDir.exists()) {
            error("The languages directory \"$languagesDir\" must be an existed directory.")
        }

        // For eng.zip the name is eng and the output is eng.traineddata in languagesDir.
        val languageName = languageFile.nameWithoutExtension
        if (languageName.isNotEmpty()) {
            languageFile.inputStream().use { trainedData ->
                File(languagesDir, "$languageName.traineddata").apply {
                    // Removes any previous output before writing; the result of delete is ignored.
                    delete()
                    // Creating a Helper loads the native library if it is not yet loaded.
                    outputStream().use { destFile ->
                        ScanningSdkLibrary.Helper().unpackLanguage(trainedData, destFile) } } }
        }
        else {
            error("Invalid language file $languageFile.")
        }
        return languageName
    }

    /**
     * Each feature has its own bit.
     */
    enum class Feature(private val flag: Int) {
        PNG(0x0001),
        TIFF(0x0002),
        PDF(0x0004),
        OCR(0x0008),

        ;
        companion object {
            val NONE: EnumSet<Feature> = EnumSet.noneOf(Feature::class.java)

            fun from(list: Collection<Feature>) : EnumSet<Feature> {
                // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the
                // NONE branch.
                return if (list.isEmpty()) NONE
                else EnumSet.copyOf(list)
            }
    }
    }
}

@Deprecated(message = "Will be removed.")
fun Bitmap.makeTransform(orientation: ScanOrientation): Matrix {
    // The !! throws NullPointerException when the native call returns null.
    return ScanningSdkLibrary.Helper().makeTransform(orientation, width, height)!!
}

@Deprecated(message = "Will be removed.")
fun Bitmap?.safeMakeTransform(orientation: ScanOrientation?): Matrix {
    return if (this != null && orientation != null) {
        // Falls back to an identity Matrix when either input is null or native returns null.
        ScanningSdkLibrary.Helper().makeTransform(orientation, width, height) ?: Matrix()
    }  else {
        Matrix()
    }
}

@Deprecated(message = "Will be removed.")
fun Bitmap.transform(orientation: ScanOrientation): Bitmap {
    // A display orientation returns this same bitmap; otherwise a new filtered bitmap is made
    // through the matrix.
    return if (orientation.isDisplay) {
        // Original as it is
        this
    } else {
        Bitmap.createBitmap(this, 0, 0, width, height, makeTransform(orientation), true)
    }
}
