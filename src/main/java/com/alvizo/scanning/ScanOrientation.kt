/*
 * Lists orientations with integer codes 1 to 8 between the Undefined (0) and Invalid (-1) states.
 * Declaration order carries meaning: the validity ranges and the dimension-swap test compare
 * constants by ordinal. Rotation walks two four-step cycles, one for plain rotations and one for
 * mirrored ones, and leaves Undefined and Invalid unchanged.
 */
package com.alvizo.scanning

import kotlin.jvm.JvmStatic

enum class ScanOrientation constructor(private val value: Int) {
	/** Undefined orientation */
	Undefined(0),

	Normal(1),
	FlipHorizontal(2),
	Rotate180(3),
	FlipVertical(4),
	Transpose(5),
	Rotate90(6),
	Transverse(7),
	Rotate270(8),

	/** Invalid state */
	Invalid(-1);

	companion object {
		/**
		 * Each step to the next element is a quarter turn clockwise; the mirrored orientations
		 * cycle in parallel.
		 */
		private val RotationOrder = arrayOf(Normal, Rotate90, Rotate180, Rotate270)
		private val FlippedRotationOrder = arrayOf(FlipHorizontal, Transverse, FlipVertical, Transpose)

		@JvmStatic
		internal fun fromInt(request: Int): ScanOrientation {
			return values().find {
				it.value == request
			} ?: Undefined
		}

		/**
		 * Wraps the last element to the first, e.g. Rotate270 to Normal; an element not in the
		 * array goes to default.
		 */
		private fun <T> Array<T>.next(element: T, default: (T) -> T): T {
			val index = indexOf(element)
			return when (index) {
				in 0 until size - 1 -> get(index + 1)
				size - 1 -> get(0)
				else -> default(element)
			}
		}

		private fun <T> Array<T>.previous(element: T, default: (T) -> T): T {
			val index = indexOf(element)
			return when (index) {
				in 1 until size -> get(index - 1)
				0 -> get(size - 1)
				else -> default(element)
			}
		}
	}

	fun toInt(): Int = value

	/**
	 * Ordinal range Undefined..Rotate270, so only Invalid is excluded.
	 */
	val isValid: Boolean get() = this >= Undefined && this <= Rotate270

	val isDefined: Boolean get() = this >= Normal && this <= Rotate270

	/**
	 * True for Normal, Undefined and Invalid.
	 */
	val isDisplay: Boolean get() = !isDefined || this == Normal

	fun ensure(default: ScanOrientation = Normal): ScanOrientation = when {
		this.isDefined -> this
		else -> default
	}

	/**
	 * Tries the plain cycle, then the mirrored one, else returns this: Normal gives Rotate270,
	 * FlipHorizontal gives Transpose.
	 */
	fun rotateCCW(): ScanOrientation = RotationOrder.previous(this) {
		FlippedRotationOrder.previous(it) { this }
	}

	fun rotateCW(): ScanOrientation = RotationOrder.next(this) {
		FlippedRotationOrder.next(it) { this }
	}

	/**
	 * Two clockwise steps, e.g. Rotate90 to Rotate270.
	 */
	fun rotate180dg(): ScanOrientation = rotateCW().rotateCW()

	// Width and height are swapped for orientations declared after FlipVertical
	fun areDimensionsSwapped(): Boolean = this > FlipVertical
}
