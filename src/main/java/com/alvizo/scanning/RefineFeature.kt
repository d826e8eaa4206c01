package com.alvizo.scanning

/**
 * The set of features for scanning workflow
 */
sealed class RefineFeature {

    /**
     * Set of rectifying algorithms
     */
    abstract class Rectify : RefineFeature() {
        /**
         * Rectify is abstract rather than sealed, so subclasses outside this file are allowed.
         */
        class WithCutout(private val cutout: ScanCutout) : Rectify()
        /**
         * Use automatic edge detector
         */
        object AutoDetect : Rectify()
        /**
         * Skip all rectifying processes
         */
        object SkipCutout: Rectify()
    }

    /*** Set of image display and descriptor features ***/
    class Display(private val orientation: ScanOrientation) : RefineFeature() {
        companion object {
            @JvmField
            val Normal = Display(ScanOrientation.Normal)
        }
    }

    /**
     * Defaults to false, so KeepColor() does not keep color.
     */
    class KeepColor(@JvmField val keepColor: Boolean = false) : RefineFeature()

    /*** Destination profiles ***/
    class Profile(@JvmField val type: Type) : RefineFeature() {
        enum class Type {
            /** Raw scanned image, without light restoration */
            Original,
            /** Bitonal */
            Bitonal,
            /** Grayscale */
            Monochrome,
            /** Colored image */
            Colored
        }
    }

    /**
     * Defaults to false, so Shadows() leaves shadows off.
     */
    class Shadows(@JvmField val shadows: Boolean = false) : RefineFeature()
}
