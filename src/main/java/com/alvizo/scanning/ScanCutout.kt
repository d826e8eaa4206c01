/*
 * Wraps a cutout whose data lives behind external (native) methods, so every constructor fills a
 * blank instance through one native call: copy, byte read, legacy integer points or float points
 * with a transform. The byte form does double duty. The packed form carries the cutout through a
 * Parcel. The unpacked form defines equality and hashing.
 */
package com.alvizo.scanning

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.SizeF
import java.util.Arrays

class ScanCutout private constructor() : ScanningSdkLibrary.Instance(), Parcelable {

	/**
	 * Copies the source's native state with duplicate rather than sharing it.
	 */
	constructor(source: ScanCutout) : this() {
		duplicate(source)
	}

	constructor(bytes: ByteArray) : this() {
		readBytes(bytes)
	}

	/**
	 * Legacy integer-point path; asOrigin defaults to true through the JvmOverloads overloads.
	 */
	@Deprecated("Compatible constructor to use with old-ones")
	@JvmOverloads
	constructor(points: Array<Point>, orientation: Int, bounds: Point, asOrigin: Boolean = true) : this() {
		createInt(
			bounds = bounds,
			points = points, asOrigin = asOrigin,
			orientation = orientation
		)
	}

	constructor(bounds: SizeF, points: Array<PointF>, transform: Matrix) : this() {
		create(bounds, points, transform)
	}

	/**
	 * Reads back the packed bytes that writeToParcel stored; a null array in the parcel throws
	 * here.
	 */
	private constructor(p: Parcel) : this() {
		val bytes = p.createByteArray()!!
		readBytes(bytes)
	}

	private external fun createInt(bounds: Point, points: Array<Point>, asOrigin: Boolean, orientation: Int)
	private external fun create(origin: SizeF, points: Array<PointF>, transform: Matrix)

	private external fun readBytes(buffer: ByteArray)

	external fun writeBytes(packed: Boolean): ByteArray

	external override fun toString(): String

	private external fun duplicate(source: ScanCutout)

	private external fun normalize()

	val isDefined: Boolean
		external get

	val isValid: Boolean
		external get

	val bounds: RectF
		external get

	var points: Array<PointF>
		external get
		external set

	var origin: SizeF
		external get
		external set

	var transform: Matrix
		external get
		external set

	@Deprecated("Compatible with legacy code.")
	val intPoints: Array<Point>
		external get

	external fun expand()
	external fun transform(orientation: ScanOrientation)

	/**
	 * Two distinct instances are equal when their unpacked byte forms match, so equality is by
	 * content and not identity.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		val that: ScanCutout = other as ScanCutout
		val left = this.writeBytes(false)
		val right = that.writeBytes(false)
		return Arrays.equals(left, right)
	}

	/**
	 * Hashes the same unpacked bytes that equals compares, which keeps equal cutouts on equal hash
	 * codes.
	 */
	override fun hashCode(): Int {
		val bytes = writeBytes(false)
		return Arrays.hashCode(bytes)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Writes the packed form; createFromParcel restores it through the private Parcel constructor.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		val bytes = writeBytes(true)
		dest.writeByteArray(bytes)
	}

	/**
	 * Parcelable needs a static CREATOR; naming the companion CREATOR provides it.
	 */
	companion object CREATOR : Parcelable.Creator<ScanCutout> {
		override fun createFromParcel(source: Parcel): ScanCutout {
			return ScanCutout(source)
		}

		override fun newArray(size: Int): Array<ScanCutout?> {
			return arrayOfNulls(size)
		}
	}
}
