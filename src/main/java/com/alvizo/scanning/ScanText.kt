package com.alvizo.scanning

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.Pair
import java.util.EnumSet

/**
 * A piece of text (string of words) with their bounding boxes.
 *
 * The inner objects communicate and keep their state using
 * unique integer ids.
 *
 * The easiest way to create an instance of this class is to use
 * [ScanPicture.read] function.
 */
class ScanText : ScanningSdkLibrary.Instance, Parcelable {
    /**
     * Bits 0x0100 to 0x2000, which do not overlap any ScanReader.Flag value.
     */
    enum class Flag(private val flag: Int) {
        APPEND_LOCALE(0x0001 shl 8),
        APPEND_TYPEFACE(0x0001 shl 9),
        APPEND_FONT_SIZE(0x0001 shl 10),
        APPEND_FONT_SIZE_DIP(0x0001 shl 11),
        APPEND_STYLE(0x0001 shl 12),
        APPEND_UNCERTAIN(0x0001 shl 13);

        infix fun or(other: Flag): EnumSet<Flag> {
            return EnumSet.of(this, other)
        }
    }

    /**
     * Android requires the Parcelable creator to be exposed as a static field named CREATOR, which
     * this companion name provides.
     */
    companion object CREATOR : Parcelable.Creator<ScanText> {
        override fun createFromParcel(parcel: Parcel): ScanText {
            return ScanText(parcel)
        }

        override fun newArray(size: Int): Array<ScanText?> {
            return arrayOfNulls(size)
        }

        /**
         * One set shared by every buildCharSequence call that uses the default flags.
         */
        private val defaultFlags = Flag.APPEND_LOCALE or Flag.APPEND_UNCERTAIN
    }

    // Backing fields which are read and written by native code.
    private var isReady: Boolean = false
    private lateinit var languages: String
    private var isTextEmpty: Boolean = false
    private var isTextReady: Boolean = false
    private lateinit var text: String

    /**
     * This init-stub tells constructors not to create the inner object before their code start.
     */
    private class Init

    private constructor(dummy: Init)

    constructor() {
        // With null there is no source, so the result starts as an object with no content.
        duplicate(null)
    }

    constructor(parcel: Parcel) {
        // Reads the packed bytes written by writeToParcel. A parcel with a null array throws
        // NullPointerException here.
        readBytes(parcel.createByteArray()!!)
    }

    constructor(source: ScanText) {
        duplicate(source)
    }

    /**
     * Create an instance from plain text.
     *
     * @param text A source text to parse
     */
    constructor(text: CharSequence) {
        parseCharSequence(text)
    }

    private external fun duplicate(source: ScanText?)

    private external fun readBytes(buffer: ByteArray)

    private external fun parseCharSequence(text: CharSequence)

    /**
     * Create an instance from a serialized (written) object.
     *
     * @param bytes A source byte array to read the object from
     */
    constructor(bytes: ByteArray) {
        readBytes(bytes)
    }

    external fun writeBytes(packed: Boolean): ByteArray

    /**
     * Returns `true` if this object is ready and contains some data.
     *
     * It is ready in two ways: if either the recognition is completed or
     * the text has been attached already.
     *
     * @return whether the states of this instance is ready
     *
     * @see isTextEmpty()
     * @see isTextReady()
     */
    @JvmName("isReady")
    external fun isReady(): Boolean

    /**
     * Checks if this object understands the requested languages.
     *
     * @param languages A languages to check
     *
     * @return `true` if all of the requested languages are loaded, or `false` otherwise.
     * The empty string always returns `true`.
     */
    external fun checkLanguages(languages: String): Boolean

    /**
     * Get the requested languages for this instance.
     *
     * @return the languages string
     */
    @JvmName("getLanguages")
    external fun getLanguages(): String

    /**
     * Returns `true` if the object has no text inside.
     * No text means that either there is no information yet or the recognition is completed successfully
     * but did find no words to return.
     *
     * @return whether the text field is empty
     *
     * @see isReady()
     * @see isTextReady()
     */
    @JvmName("isTextEmpty")
    external fun isTextEmpty(): Boolean

    /**
     * Returns `true` if the text is appended already.
     * In this case getIdBounds() and getIdText() functions work fine.
     *
     * @return whether the text is appended
     *
     * @see isReady()
     * @see isTextEmpty()
     */
    @JvmName("isTextReady")
    external fun isTextReady(): Boolean

    /**
     * Get the complete string of text.
     *
     * @return the string of words separated with whitespaces
     */
    @JvmName("getText")
    external fun getText(): String

    /**
     * Compare the state of this object with the given text.
     *
     * @param text a text to compare with
     *
     * @return `true` if both texts are equal
     */
    external fun contentEquals(text: String): Boolean

    /**
     * Get the bounds of a popup for the requested ID.
     *
     * @param id a word/symbol ID
     * @return a rectangle in current picture coordinates
     *
     * @see findPoint()
     */
    @JvmName("getIdBounds")
    external fun getIdBounds(id: Int): RectF

    /**
     * Get the text for the requested ID.
     *
     * @param id a word/symbol ID
     * @param filterWhitespaces `true` to ignore whitespaces before and after the text
     *
     * @return the word/symbol string
     */
    @JvmOverloads
    @JvmName("getIdText")
    external fun getIdText(id: Int, filterWhitespaces: Boolean = false): String

    /**
     * Returns a pair of ints for the given word or symbol id.
     */
    @JvmName("getIdPosition")
    external fun getIdPosition(id: Int): Pair<Int, Int>

    /**
     * Find the ID that matches the provided coordinate of the point.
     *
     * @param pt a coordinate of a point to compare with
     * @return id value found
     *
     * @see getIdBounds()
     */
    external fun findPoint(pt: PointF): Int

    external fun getAllIds(): IntArray

    external fun replaceId(source: ScanText, id: Int)

    external fun filterInwardIds(ids: IntArray, lookup: IntArray): IntArray

    @JvmOverloads
    @JvmName("buildCharSequence")
    external fun buildCharSequence(flags: EnumSet<Flag> = defaultFlags, suggestionColor: Int = Color.RED): CharSequence

    /**
     * Equality compares the unpacked serialized bytes, so two separate instances with the same
     * content are equal. Each call serializes both objects.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScanText) return false
        return writeBytes(false).contentEquals(other.writeBytes(false))
    }

    /**
     * Uses the same unpacked bytes as equals, which keeps the two consistent. The hash changes
     * when the content changes, so a key must not be modified while it is in a hash-based
     * collection.
     */
    override fun hashCode(): Int {
        return writeBytes(false).contentHashCode()
    }

    external override fun toString(): String

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The packed form keeps the parcel smaller; the Parcel constructor's readBytes must accept
        // it.
        parcel.writeByteArray(writeBytes(true))
    }

    override fun describeContents(): Int {
        // 0 means the parcel holds no file descriptors.
        return 0
    }
}
