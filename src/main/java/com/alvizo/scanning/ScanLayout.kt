/*
 * Loads a layout into a native instance from bytes at construction, then answers bounds and
 * ownership questions about its tags. Tag identity rests on id alone: ordering, equality and
 * hashing ignore level, text and rect.
 */
package com.alvizo.scanning

import android.graphics.RectF
import java.util.Objects

class ScanLayout(bytes: ByteArray) : ScanningSdkLibrary.Instance() {

	class Tag(
		@JvmField val id: Int,
		val level: Int,
		val text: String?,
		val rect: RectF?
	) : Comparable<Tag> {

		/**
		 * Orders by id, matching equals, so sorted collections and hash sets agree on duplicates.
		 */
		override fun compareTo(other: Tag): Int {
			return this.id.compareTo(other.id)
		}

		/**
		 * A non-Tag argument falls back to identity equality, which is false for any other object.
		 */
		override fun equals(other: Any?): Boolean {
			if (other !is Tag)
				return super.equals(other)
			return other.id == this.id
		}

		override fun hashCode(): Int {
			return Objects.hash(id)
		}

		override fun toString(): String {
			return "ScanLayout.Tag(id=$id, level=$level, rect=$rect, text=$text}"
		}
	}

	private external fun readBytes(buffer: ByteArray)
	init {
		this.readBytes(bytes)
	}

	external fun getInwardBounds(tags: Array<Tag>): RectF

	external fun hasOwner(tag: Tag): Boolean

	external fun writeBytes(packed: Boolean): ByteArray
}
