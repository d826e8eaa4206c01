/*
 * Checks a set of small helpers one at a time under Robolectric: truncating a date to its day,
 * combining hashes and printing them as hex, and splitting two lists into unique and common parts.
 * It also covers scanning the direct children of an XML element, reading attributes with defaults
 * and string resources, forcing popup icons, inflating into AppCompat-wrapped menus, and mapping a
 * number to a constant's name. Each test builds its input in place and asserts on the helper's
 * output; the tests share nothing but the application context.
 */
package com.alvizo.support

import android.app.Application
import android.util.Xml
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.view.menu.MenuBuilder
import com.vallaria.mobile.R
import java.io.StringReader
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun computeDaysDropsTheTimeOfDay() {
        // 15:30:12 must vanish, leaving midnight of the same day, compared in milliseconds.
        val day = GregorianCalendar(2021, Calendar.MARCH, 3, 15, 30, 12).time.computeDays()
        assertEquals(GregorianCalendar(2021, Calendar.MARCH, 3).timeInMillis, day.timeInMillis)
    }

    @Test
    fun hashesCombineInOrderAndPrintAsEightHexDigits() {
        // 33 fits a start of 0 with each step multiplying by 31 and adding: 0·31+1 = 1, then
        // 1·31+2 = 33, so reversing the calls would give a different value.
        assertEquals(33, HashCodeBuilder().combine(1).combine(2).build())
        // A null element contributes nothing beyond the starting value, leaving exactly the hash
        // of "b".
        assertEquals("b".hashCode(), HashCodeBuilder().combine(null).combine("b").build())
        // Zero-padded to eight lower-case hex digits; null prints as eight zeros.
        assertEquals("000000ff", 255.hashStr())
        assertEquals("00000000", null.hashStr())
    }

    @Test
    fun splitDiffKeepsUniqueAndCommonOnEachSide() {
        // The result is ((unique left, common left), (common right, unique right)); duplicates
        // survive, so both 2s from the left land in its common part.
        assertEquals(Pair(Pair(listOf(1, 3), listOf(2, 2)), Pair(listOf(2), listOf(4))), splitDiff(listOf(1, 2, 2, 3), listOf(2, 4)))
        // With a custom matcher the two lists may hold different types; "bb" matches 2 by length,
        // while "a" and 5 match nothing.
        assertEquals(Pair(Pair(listOf("a"), listOf("bb")), Pair(listOf(2), listOf(5))),
            splitDiff(listOf("a", "bb"), listOf(2, 5)) { l, r -> l.length == r })
    }

    @Test
    fun findTagVisitsOnlyDirectChildrenAndStopsOnTheEndTag() {
        val parser = Xml.newPullParser()
        // The input has an <a> nested inside <s>, a self-closing <b/>, and an <a> after the root
        // closes, so both nesting and the stopping point are tested.
        parser.setInput(StringReader("<r><a>1</a><s><a>no</a></s><b/><a>2</a></r><a>after</a>"))
        // Moves onto <r> so that findTag scans r's children.
        parser.nextTag()
        val texts = mutableListOf<String>()
        // The block runs with the parser as receiver; nextText consumes each matched element's
        // text.
        parser.findTag("a") { texts += nextText() }
        assertEquals(listOf("1", "2"), texts)
        // The parser is left on r's end tag, which is why "after" was never read.
        assertEquals(XmlPullParser.END_TAG to "r", parser.eventType to parser.name)
    }

    @Test
    fun attributesFallBackAndResolveStrings() {
        val ns = "http://schemas.android.com/apk/res/android"
        val atts = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.text, "@string/lock_orientation")
            .addAttribute(android.R.attr.hint, "plain").build()
        // A "@string/..." value is resolved through the context, a plain value comes back
        // unchanged, and a missing attribute gives the empty string.
        assertEquals(context.getString(R.string.lock_orientation), atts.getAttributeStringValue(ns, "text", context))
        assertEquals("plain", atts.getAttributeStringValue(ns, "hint", context))
        assertEquals("", atts.getAttributeStringValue(ns, "title", context))
        // The three-argument form returns the given default only when the attribute is absent.
        assertEquals("plain", atts.getAttributeValue(ns, "hint", "none"))
        assertEquals("none", atts.getAttributeValue(ns, "title", "none"))
    }

    @Test
    fun popupIconsAreForced() {
        val popup = PopupMenu(context, View(context))
        popup.setOptionalIconsVisible(true)
        // Reads PopupMenu's private helper and its mForceShowIcon flag by reflection, since no
        // public getter exposes whether icons are forced.
        val helper = PopupMenu::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(popup)
        assertTrue(helper.javaClass.getDeclaredField("mForceShowIcon").apply { isAccessible = true }.getBoolean(helper))
    }

    /** A menu wrapper as AppCompat hands one to an action mode: calls to it reach [own]. */
    class Wrapper(@Suppress("unused") private val mWrappedObject: Menu, own: Menu) : Menu by own

    @Test
    fun supportInflateFillsTheWrappedMenu() {
        // A minimal ActionMode: only getMenuInflater does real work; every other member is a stub.
        val mode = object : ActionMode() {
            override fun getMenuInflater() = MenuInflater(context)
            override fun setTitle(title: CharSequence?) {}
            override fun setTitle(resId: Int) {}
            override fun setSubtitle(subtitle: CharSequence?) {}
            override fun setSubtitle(resId: Int) {}
            override fun setCustomView(view: View?) {}
            override fun invalidate() {}
            override fun finish() {}
            override fun getMenu(): Menu? = null
            override fun getTitle(): CharSequence? = null
            override fun getSubtitle(): CharSequence? = null
            override fun getCustomView(): View? = null
        }
        val inner = MenuBuilder(context)
        val outer = MenuBuilder(context)
        // Given a Wrapper, the items go into the wrapped menu (2) and not into the menu the
        // wrapper delegates to (0).
        mode.supportInflate(R.menu.manifestlist, Wrapper(inner, outer))
        assertEquals(2 to 0, inner.size() to outer.size())
        // A plain MenuBuilder is filled directly, on top of nothing earlier, since the previous
        // call left it empty.
        mode.supportInflate(R.menu.stoplist, outer)
        assertEquals(4, outer.size())
    }

    @Test
    fun versionNameIsTheHighestCodeNotAbove() {
        // Uses the well-known java.lang.reflect.Modifier values PUBLIC=1, PRIVATE=2 and STATIC=8.
        // 3 maps to PRIVATE and 9 to STATIC as the highest value not above each, while 0 has no
        // constant at or below it and gives "".
        val names = listOf(0, 1, 3, 8, 9).map { androidVersionName(java.lang.reflect.Modifier::class.java, it) }
        assertEquals(listOf("", "PUBLIC", "PRIVATE", "STATIC", "STATIC"), names)
    }
}
