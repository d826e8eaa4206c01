/*
 * Robolectric tests for the scanning library's Kotlin side. They cover loading a photo with its
 * EXIF data from a file or a Uri, and the exceptions thrown when an image or the native library
 * cannot be loaded. They also cover orientation arithmetic and its transport in an Intent or
 * Bundle, refine feature sets, and feature and reader flags. photo builds each test image in a
 * temporary folder that the rule removes after each test.
 */
package com.alvizo.scanning

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.util.EnumSet
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanningTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes a black 40 × 20 JPEG, then stores the given EXIF tags into the file in place.
     */
    private fun photo(vararg exif: Pair<String, String>): File {
        val file = tmp.newFile()
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply {
            exif.forEach { (tag, value) -> setAttribute(tag, value) }
            saveAttributes()
        }
        return file
    }

    /**
     * A file marked rotate-90 comes back as a mutable 20 × 40 bitmap, with ISO 200, the flash
     * value mapped to FIRED, ORIENTATION Normal and the turn recorded in TARGET_ORIENTATION. A
     * photo with no tags, loaded with compatMode false, yields only ORIENTATION. The Uri load with
     * false still turns the bitmap to 20 × 40, but reports ORIENTATION, ISO and FLASH with no
     * TARGET_ORIENTATION.
     */
    @Test
    fun loadsImageWithExifMetadata() {
        val file = photo(
            ExifInterface.TAG_ORIENTATION to ExifInterface.ORIENTATION_ROTATE_90.toString(),
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY to "200",
            ExifInterface.TAG_FLASH to "25",
        )
        val (bitmap, metadata) = ScanningSdkLibrary.loadImage(file, compatMode = true)
        // The decoder has turned the 40 x 20 pixels, so the EXIF turn moves to TARGET_ORIENTATION
        assertEquals(20 to 40, bitmap.width to bitmap.height)
        assertTrue(bitmap.isMutable)
        assertEquals(200, metadata.getInt(ScanningSdkLibrary.ISO))
        assertEquals(FlashMode.FIRED.toInt(), metadata.getInt("FLASH"))
        assertEquals(ScanOrientation.Normal.toInt(), metadata.getInt("ORIENTATION"))
        assertEquals(ScanOrientation.Rotate90.toInt(), metadata.getInt("TARGET_ORIENTATION"))

        val plain = photo()
        assertEquals(setOf("ORIENTATION"), ScanningSdkLibrary.loadImage(plain, compatMode = false).metadata.keySet())
        val fromUri = ScanningSdkLibrary.loadImage(RuntimeEnvironment.getApplication(), Uri.fromFile(file), false)
        assertEquals(20 to 40, fromUri.bitmap.width to fromUri.bitmap.height)
        assertEquals(setOf("ORIENTATION", "ISO", "FLASH"), fromUri.metadata.keySet())
    }

    /**
     * A missing file fails with ScanningSdkException, and the message names its path. repeat(2)
     * checks that a second attempt at the native library fails the same way as the first, for both
     * load and ScanPicture.
     */
    @Test
    fun unreadableImageAndNativeEngineFailCleanly() {
        val missing = File(tmp.root, "missing.jpg")
        val ex = assertThrows(ScanningSdkException::class.java) { ScanningSdkLibrary.loadImage(missing, false) }
        assertTrue(ex.message!!.contains(missing.toString()))

        // Without the native engine every native object stops at the library load, every time
        val app = RuntimeEnvironment.getApplication()
        repeat(2) {
        assertThrows(ScanningSdkException::class.java) { ScanningSdkLibrary.load(app, "key") }
            val stop = assertThrows(ScanningSdkException::class.java) { ScanPicture(missing) }
        assertTrue(stop.message!!.startsWith("Cannot load native library"))
        }
    }

    /**
     * Turns wrap around, so Rotate270 turned CW gives Normal. Mirrored orientations stay mirrored:
     * FlipHorizontal turns CW to Transverse and CCW to Transpose. Undefined and Invalid are
     * unchanged by a turn. Rotate90 swaps width and height and Rotate180 does not; ensure replaces
     * Undefined with Normal, and 9 converts to Undefined.
     */
    @Test
    fun orientationRotations() {
        assertEquals(ScanOrientation.Rotate90, ScanOrientation.Normal.rotateCW())
        assertEquals(ScanOrientation.Normal, ScanOrientation.Rotate270.rotateCW())
        assertEquals(ScanOrientation.Rotate270, ScanOrientation.Normal.rotateCCW())
        assertEquals(ScanOrientation.Rotate90, ScanOrientation.Rotate180.rotateCCW())
        assertEquals(ScanOrientation.Transverse, ScanOrientation.FlipHorizontal.rotateCW())
        assertEquals(ScanOrientation.FlipHorizontal, ScanOrientation.Transpose.rotateCW())
        assertEquals(ScanOrientation.Transpose, ScanOrientation.FlipHorizontal.rotateCCW())
        assertEquals(ScanOrientation.Rotate270, ScanOrientation.Rotate90.rotate180dg())
        assertEquals(ScanOrientation.Undefined, ScanOrientation.Undefined.rotateCW())
        assertEquals(ScanOrientation.Invalid, ScanOrientation.Invalid.rotateCCW())
        assertTrue(ScanOrientation.Rotate90.areDimensionsSwapped())
        assertFalse(ScanOrientation.Rotate180.areDimensionsSwapped())
        assertEquals(ScanOrientation.Normal, ScanOrientation.Undefined.ensure())
        assertEquals(ScanOrientation.Undefined, 9.toScanOrientation())
    }

    /**
     * A missing key gives the default passed to the Intent getter, and Undefined from the Bundle.
     */
    @Test
    fun orientationTravelsInIntentAndBundle() {
        val intent = Intent().putOrientationExtra("o", ScanOrientation.Transverse)
        assertEquals(ScanOrientation.Transverse, intent.getOrientationExtra("o"))
        assertEquals(ScanOrientation.Normal, intent.getOrientationExtra("none", ScanOrientation.Normal))
        val bundle = Bundle().apply { putOrientation("o", ScanOrientation.Rotate270) }
        assertEquals(ScanOrientation.Rotate270, bundle.getOrientation("o"))
        assertEquals(ScanOrientation.Undefined, bundle.getOrientation("none"))
    }

    /**
     * Each setter replaces the feature of its kind instead of adding one. After two profile sets
     * and three shadow sets, the set holds three features: the display feature, Bitonal and
     * shadows on. With no profile present, profileType reads Original. 2 makes a Monochrome
     * profile, and a null cutout yields the shared SkipCutout instance.
     */
    @Test
    fun refineFeatureSetHoldsOneOfEach() {
        val features = mutableSetOf<RefineFeature>(RefineFeature.Display.Normal)
        assertEquals(RefineFeature.Profile.Type.Original, features.profileType)
        assertFalse(features.shadows)
        features.setProfileType(RefineFeature.Profile.Type.Colored)
        features.setProfileType(RefineFeature.Profile.Type.Bitonal)
        features.setShadows(true)
        features.setShadows(false)
        features.setShadows(true)
        assertEquals(RefineFeature.Profile.Type.Bitonal, features.profileType)
        assertTrue(features.shadows)
        assertEquals(3, features.size)
        assertEquals(RefineFeature.Profile.Type.Monochrome, 2.makeRefineProfile().type)
        assertSame(RefineFeature.Rectify.SkipCutout, (null as ScanCutout?).rectify())
    }

    /**
     * from with no features gives NONE, and otherwise gives a set that does not depend on list
     * order. or joins flags into an EnumSet and gives the same set as + for defaultFlags.
     */
    @Test
    fun featureFlagsCombine() {
        assertEquals(ScanningSdkLibrary.Feature.NONE, ScanningSdkLibrary.Feature.from(emptyList()))
        assertEquals(EnumSet.of(ScanningSdkLibrary.Feature.PDF, ScanningSdkLibrary.Feature.OCR),
            ScanningSdkLibrary.Feature.from(listOf(ScanningSdkLibrary.Feature.OCR, ScanningSdkLibrary.Feature.PDF)))
        val flags = ScanReader.Flag.NL_AFTER_TEXT_BLOCKS or ScanReader.Flag.SP_BETWEEN_WORDS
        assertEquals(EnumSet.of(ScanReader.Flag.NL_AFTER_TEXT_BLOCKS, ScanReader.Flag.SP_BETWEEN_WORDS), flags)
        assertEquals(ScanReader.defaultFlags + ScanReader.Flag.FILTER_OUTPUT,
            ScanReader.defaultFlags or ScanReader.Flag.FILTER_OUTPUT)
    }
}
