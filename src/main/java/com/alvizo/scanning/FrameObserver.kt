package com.alvizo.scanning

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect

/**
 * Process camera frames for interactive capture session
 * The preview layer may differ in orientation and/or size from the captured frames. For correct operation, the orientation of the resulting frames must match the interface orientation
 */
class FrameObserver : ScanningSdkLibrary.Instance() {
    init {
        // Native state is created during construction, before any observe, average or reset call.
        create()
    }

    private external fun create()

    external fun duplicate()

    /**
     * Process camera frame
     */
    fun observe(buffer: ByteArray, width: Int, height: Int, format: Int): Observation =
        observe(buffer, width, height, format, 0, null)

    /**
     * Without a viewfinder; the four-argument form also passes rotation 0.
     */
    fun observe(buffer: ByteArray, width: Int, height: Int, format: Int, rotation: Int): Observation =
        observe(buffer, width, height, format, rotation, null)

    /**
     * The explicit overloads above give Java callers shorter forms, since Kotlin default arguments
     * are not visible to Java here.
     */
    external fun observe(buffer: ByteArray, width: Int, height: Int, format: Int, rotation: Int = 0, viewfinder: Rect? = null): Observation

    external fun average(width: Int, height: Int, transform: Matrix): Average

    /**
     * Notify about pause changed. If paused, computing of the observer will be interrupted and all fields of the observation will be set to undefined value
     */
    external fun reset(pause: Boolean)

    /**
     * Observation Result
     */
    data class Observation(
        /**
         * A bitfield describing the observation results
         */
        val flags: Int,
        /**
         * Delay in sec. recommended by SDK before camera will be ready for scanning
         */
        val delay: Float,
        /**
         * Fullness [0..1] for best dimension of image
         */
        val fullness: Float,
        /**
         * Image distortion [0..1]
         */
        val distortion: Float,
        /**
         * Image for display as a live-preview.
         * Included into other observation results only if all required options for image processing are enabled. You should enable only required options for optimal processing time.
         */
        val image: Bitmap?
    ) {
        // Flags are bits. Composite masks must be tested as (flags and MASK) == MASK; a nonzero
        // AND only means some bit is set. GEOMETRY_CHECKED = 0x000C, CUTOUT_CAPTURED = 0x000E,
        // CUTOUT_READY = 0x001E. DEVICE_READY (0x1000) shares no bits with them.
        companion object {
            /**
             * Calculations have been paused
             */
            const val PAUSED = 0x0001
            /**
             * Cutout has been constructed
             * Appropriate field: delay
             */
            const val DEFINED = 0x0002
            /**
             * Fullness has been calculated
             * Appropriate field: fullness
             */
            const val FULLNESS_CHECKED = 0x0004
            /**
             * Distortion has been calculated
             * Appropriate field: distortion
             */
            const val DISTORTION_CHECKED = 0x0008
            /**
             * Geometry has been checked (fullness and distortion have been obtained)
             */
            const val GEOMETRY_CHECKED = FULLNESS_CHECKED or DISTORTION_CHECKED
            /**
             * Cutout has been successfully obtained and verified
             * Appropriate fields: fullness, distortion, image
             */
            const val CUTOUT_CAPTURED = (DEFINED or GEOMETRY_CHECKED)
            /**
             * Stable image has been recognized
             * Appropriate fields: fullness, distortion, image
             */
            const val CUTOUT_STABLE = 0x0010
            /**
             * Best frame preview (image) has been obtained
             * Appropriate fields: fullness, distortion, image
             * This image means that flags CutoutCaptured and CutoutStable are set.
             */
            const val CUTOUT_READY = (CUTOUT_CAPTURED or CUTOUT_STABLE)
            /**
             * Device is high-speed enough
             * Appropriate fields: delay
             */
            const val DEVICE_READY = 0x00001000
        }
    }

    /**
     * Result of average(): a cutout paired with its fullness.
     */
    data class Average(val cutout: ScanCutout, val fullness: Float)
}
