package com.alvizo.scanning

import android.graphics.RectF
import java.io.File
import java.util.EnumSet

/**
 * Using this class you can perform OCR functionality.
 */
class ScanReader private constructor() : ScanningSdkLibrary.Instance() {
    companion object {
        @JvmStatic
        external fun parseLanguages(languages: String): String

        /**
         * A getter that builds a new EnumSet on every call, so a caller may modify the result
         * without affecting other readers.
         */
        val defaultFlags: EnumSet<Flag>
            get() = EnumSet.of(Flag.NL_AFTER_PARAGRAPHS, Flag.NL_AFTER_TEXT_LINES, Flag.SP_BETWEEN_WORDS, Flag.SYMBOL_CONFIDENCE)
    }

    /**
     * Bit values; FILTER_OUTPUT is 1 shl 14 = 0x4000. NONE is 0, so it adds no bit.
     */
    enum class Flag(private val flag: Int) {
        NONE(0x0000),
        NL_AFTER_TEXT_BLOCKS(0x0001),
        NL_AFTER_PARAGRAPHS(0x0002),
        NL_AFTER_TEXT_LINES(0x0004),
        SP_BETWEEN_WORDS(0x0008),
        SYMBOL_CONFIDENCE(0x0010),
        FILTER_OUTPUT(0x0001 shl 14);

        /**
         * Returns a new set; a or a yields a one-element set.
         */
        infix fun or(other: Flag): EnumSet<Flag> {
            return EnumSet.of(this, other)
        }
    }

    interface ProgressCallback {
        /**
         * Defaults let implementers override only the method they need: onCancel returns false and
         * onProgress does nothing.
         */
        fun onCancel(page: Int, words: Int) = false
        fun onProgress(page: Int, progress: Int, box: RectF) {}
    }

    /**
     * Callback to receive the processed picture for display.
     */
    interface DisplayCallback {
        fun onDisplay(picture: ScanPicture): Boolean
    }

    /**
     * @param storage The directory which holds the recognition data.
     * @param languages A string with language codes separated with '+' sign, e.g. "eng+spa".
     * @param callback An info callback used to know the progress over an image by the time is being processed.
     * @param flags The flags that are applied to whole page and define the view of recognized document.
     */
    @JvmOverloads
    constructor(
        storage: File,
        languages: String,
        callback: ProgressCallback? = null,
        flags: EnumSet<Flag> = defaultFlags
    ) : this() {
        // The empty filter string is passed when no filter is given.
        create(anchor, storage.path, languages, callback, flags, "")
    }

    /**
     * Languages are given as file names; the part before the last '.' of each is used as a language code.
     */
    @JvmOverloads
    constructor(
        storage: File,
        languages: List<String>,
        callback: ProgressCallback? = null,
        flags: EnumSet<Flag> = defaultFlags
    ) : this(storage, languages.joinToString("+") {
        // Strips only the last extension, e.g. ["eng.traineddata", "spa.traineddata"] gives
        // "eng+spa". "a.b.c" gives "a.b", and a name with no '.' is kept whole.
        it.substringBeforeLast(".")
    }, callback, flags)

    constructor(
        storage: File,
        languages: String,
        callback: ProgressCallback?,
        flags: EnumSet<Flag>,
        filter: String
    ) : this() {
        create(anchor, storage.path, languages, callback, flags, filter)
    }

    private external fun create(anchor: Any, storage: String, languages: String, callback: ProgressCallback?, flags: EnumSet<Flag>, filter: String)
}

/**
 * Merges the flags.
 *
 * @see ScanReader.Flag
 */
infix fun EnumSet<ScanReader.Flag>.or(other: ScanReader.Flag): EnumSet<ScanReader.Flag> {
    // Builds a new set and leaves the receiver unchanged. Duplicates collapse, and an empty
    // receiver gives a set holding just other.
    return EnumSet.of(other, *toTypedArray())
}
