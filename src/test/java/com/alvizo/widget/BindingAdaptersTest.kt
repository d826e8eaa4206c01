/*
 * Checks the data-binding adapters against real views under Robolectric. They cover visibility
 * setters, a quarter-turn rotation animation, animations tied to visibility, HTML text with
 * clickable links, two-way float text, two-way checked state for ImageCheckBox and
 * MaterialCardView, an animated image matrix, and bridges from StateFlow to observables.
 * Animations are stepped by hand through getTransformation, or by advancing the main looper's
 * clock with idle, so no assertion depends on real elapsed time.
 */
package com.alvizo.widget

import android.app.Application
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.InverseBindingListener
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableInt
import com.google.android.material.card.MaterialCardView
import com.alvizo.support.R
import com.google.android.material.R as MaterialR
import com.alvizo.widget.TextBindingConverters.bindErrorText
import com.alvizo.widget.TextBindingConverters.getFloat
import com.alvizo.widget.TextBindingConverters.setFloat
import com.alvizo.widget.TextBindingConverters.setHtml
import com.alvizo.widget.VisibilityBindingConverters.animateRotation
import com.alvizo.widget.VisibilityBindingConverters.goneIf
import com.alvizo.widget.VisibilityBindingConverters.goneUnless
import com.alvizo.widget.VisibilityBindingConverters.hideIf
import com.alvizo.widget.VisibilityBindingConverters.hideUnless
import com.alvizo.widget.VisibilityBindingConverters.setAnimateWhenVisible
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BindingAdaptersTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Advances the looper clock by ms and runs every task that falls due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun visibility() {
        val v = View(context)
        // The "gone" setters use GONE and the "hide" setters use INVISIBLE; the opposite condition
        // restores VISIBLE.
        v.goneUnless(false); assertEquals(View.GONE, v.visibility)
        v.hideIf(true); assertEquals(View.INVISIBLE, v.visibility)
        v.goneIf(false); assertEquals(View.VISIBLE, v.visibility)
        v.goneIf(true); assertEquals(View.GONE, v.visibility)
        v.hideUnless(false); assertEquals(View.INVISIBLE, v.visibility)
        v.goneUnless(true); assertEquals(View.VISIBLE, v.visibility)
    }

    @Test
    fun widgetRotationTurnsTheShorterWayAndCommitsTheAngleAtTheEnd() {
        val v = View(context)
        // The argument counts quarter turns: 2 gives 180 degrees, and a null duration sets the
        // rotation without animating.
        v.animateRotation(2, null)
        assertEquals(180f, v.rotation)
        v.rotation = 0f
        // Going from 0 to 270 degrees the shorter way is -90, so halfway through 100 ms the turn
        // is -45 about the view centre (50, 50) of the 100×100 size passed to initialize.
        v.animateRotation(3, 100)
        val anim = v.animation as RotateAnimation
        anim.initialize(100, 100, 100, 100)
        val t = Transformation()
        val start = SystemClock.uptimeMillis()
        anim.getTransformation(start, t)
        anim.getTransformation(start + 50, t)
        val m = Matrix().apply { setRotate(-45f, 50f, 50f) }
        assertArrayEquals(values(m), values(t.matrix), 1e-3f)
        // The rotation property stays 0 while animating and is set to 270 only at the end, when
        // the animation is also cleared.
        assertEquals(0f, v.rotation)
        anim.getTransformation(start + 100, t)
        assertEquals(270f, v.rotation)
        assertNull(v.animation)
        // A value of 4 is rejected with IllegalStateException.
        assertTrue(runCatching { v.animateRotation(4, null) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun animateWhenVisibleFollowsVisibility() {
        val bar = ProgressBar(context)
        val anim = AlphaAnimation(0f, 1f)
        // Setting it on a visible bar starts the animation; a layout pass while GONE removes it
        // and a pass while VISIBLE restores it.
        bar.setAnimateWhenVisible(anim)
        assertSame(anim, bar.animation)
        bar.visibility = View.GONE
        bar.viewTreeObserver.dispatchOnGlobalLayout()
        assertNull(bar.animation)
        bar.visibility = View.VISIBLE
        bar.viewTreeObserver.dispatchOnGlobalLayout()
        assertSame(anim, bar.animation)
        // Null removes the animation and stops any later restarts on visibility changes.
        bar.setAnimateWhenVisible(null)
        assertNull(bar.animation)
        bar.visibility = View.GONE
        bar.viewTreeObserver.dispatchOnGlobalLayout()
        bar.visibility = View.VISIBLE
        bar.viewTreeObserver.dispatchOnGlobalLayout()
        assertNull(bar.animation)
    }

    @Test
    fun htmlTextEscapesArgumentsAndSendsLinkTapsToTheListener() {
        val tv = TextView(context).apply { layoutParams = ViewGroup.LayoutParams(500, 100) }
        val clicked = ArrayList<String>()
        // Arguments are escaped before formatting, so "a<b>" shows as text while 1 fills the link
        // target.
        tv.setHtml("<a href=\"go:%s\">%s</a>", arrayOf(1, "a<b>"), null,
            object : TextBindingConverters.OnLinkClickedListener {
                override fun onLinkClicked(link: String) = clicked.add(link)
            })
        assertEquals("a<b>", tv.text.toString())
        assertEquals("go:1", (tv.text as Spannable).getSpans(0, 4, URLSpan::class.java).single().url)
        // Measure and layout give the text a layout, so the touch at (2, 2) falls on the first
        // character, inside the link.
        tv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        tv.layout(0, 0, 500, 100)
        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2f, 2f, 0)
        // The up event reaches the movement method set by setHtml, which reports the link to the
        // listener.
        assertTrue(tv.movementMethod.onTouchEvent(tv, tv.text as Spannable, up))
        assertEquals(listOf("go:1"), clicked)
        // All-null arguments clear the text.
        tv.setHtml(null, null, null, null)
        assertEquals("", tv.text.toString())
        tv.bindErrorText("bad")
        assertEquals("bad", tv.error.toString())
    }

    @Test
    fun floatTextAndItsInverse() {
        val et = EditText(context)
        var first = 0
        var second = 0
        // 1.5 is written as "1.5"; the repeated equal value does not rewrite the text but does
        // replace the listener, so only the second one fires when the user edits.
        et.setFloat(1.5f, InverseBindingListener { first++ })
        assertEquals("1.5", et.text.toString())
        et.setFloat(1.5f, InverseBindingListener { second++ })
        assertEquals(0 to 0, first to second)
        et.setText("2.5")
        assertEquals(0 to 1, first to second)
        assertEquals(2.5f, et.getFloat())
        // Text that does not parse reads as 0f.
        et.setText("x")
        assertEquals(0f, et.getFloat())
        // "2." already parses to 2f, so it is left as typed instead of being replaced.
        et.setText("2.")
        et.setFloat(2f, InverseBindingListener { })
        assertEquals("2.", et.text.toString())
    }

    @Test
    fun imageCheckBoxBindsCheckedBothWays() {
        val box = ImageCheckBox(context)
        val calls = ArrayList<String>()
        ImageCheckBoxBindingAdapter.setListeners(box,
            OnCheckedChangeListener { _, checked -> calls.add("user $checked") },
            InverseBindingListener { calls.add("binding ${box.isChecked}") })
        // Setting the state the box already has calls neither listener.
        ImageCheckBoxBindingAdapter.setChecked(box, false)
        assertTrue(calls.isEmpty())
        box.performClick()
        // A click calls the user listener first, then the binding listener, and the drawable state
        // shows checked.
        assertEquals(listOf("user true", "binding true"), calls)
        assertTrue(box.drawableState.contains(android.R.attr.state_checked))
        // With no user listener, a real change through setChecked still reaches the binding
        // listener.
        ImageCheckBoxBindingAdapter.setListeners(box, null, InverseBindingListener { calls.add("only binding") })
        ImageCheckBoxBindingAdapter.setChecked(box, false)
        assertEquals("only binding", calls.last())
        assertFalse(box.drawableState.contains(android.R.attr.state_checked))
        // setListener alone replaces the user listener that earlier clicks went to.
        ImageCheckBoxBindingAdapter.setListener(box, OnCheckedChangeListener { _, checked -> calls.add("direct $checked") })
        box.performClick()
        assertEquals("direct true", calls.last())
    }

    @Test
    fun cardCheckedStateBindsBothWays() {
        // MaterialCardView needs a MaterialComponents theme to be created.
        val themed = ContextThemeWrapper(context, MaterialR.style.Theme_MaterialComponents_Light_NoActionBar)
        val card = MaterialCardView(themed).apply { isCheckable = true }
        var changes = 0
        CardViewBindingConverters.setCheckedAttrListener(card, InverseBindingListener { changes++ })
        CardViewBindingConverters.setStateChecked(card, ObservableBoolean(true))
        assertTrue(CardViewBindingConverters.getStateChecked(card))
        card.performClick()
        assertTrue(card.isChecked)
        // Null leaves the checked state as it is.
        CardViewBindingConverters.setStateChecked(card, null as Boolean?)
        assertTrue(card.isChecked)
        CardViewBindingConverters.setStateChecked(card, false)
        assertFalse(card.isChecked)
        card.performClick()
        assertTrue(card.isChecked)
        // Three changes are reported over the two state-changing setStateChecked calls and the
        // final click.
        assertEquals(3, changes)
    }

    @Test
    fun animateMatrixFitsAndCentresTheTransformedDrawable() {
        val iv = ImageView(context)
        iv.scaleType = ImageView.ScaleType.MATRIX
        iv.layout(0, 0, 400, 400)
        AnimateMatrixBindingAdapter.animateMatrix(iv, Matrix().apply { setRotate(90f) })
        // With no drawable there is nothing to fit, so the matrix stays identity.
        assertTrue(iv.imageMatrix.isIdentity)
        iv.setImageDrawable(ShapeDrawable().apply { intrinsicWidth = 200; intrinsicHeight = 100 })
        iv.skipMatrixAnimation()
        AnimateMatrixBindingAdapter.animateMatrix(iv, Matrix().apply { setRotate(90f) })
        // The 200×100 drawable turned 90 degrees is 100×200, scaled by 2 to fill the 400 height as
        // 200×400, and centred horizontally at x 100 to 300.
        assertEquals(RectF(100f, 0f, 300f, 400f), RectF(0f, 0f, 200f, 100f).also { iv.imageMatrix.mapRect(it) })
        AnimateMatrixBindingAdapter.animateMatrix(iv, Matrix())
        // Going back to identity after a matrix was shown animates, with the animator kept in the
        // view's tag.
        assertTrue(iv.getTag(R.id.image_matrix_animator) != null)
        idle(1100)
        // At the end the unrotated 200×100 scales by 2 to 400×200, centred vertically at y 100 to
        // 300.
        assertEquals(RectF(0f, 100f, 400f, 300f), RectF(0f, 0f, 200f, 100f).also { iv.imageMatrix.mapRect(it) })
        // Null resets the matrix to identity at once.
        AnimateMatrixBindingAdapter.animateMatrix(iv, null)
        assertTrue(iv.imageMatrix.isIdentity)
        val early = ImageView(context)
        early.scaleType = ImageView.ScaleType.MATRIX
        early.setImageDrawable(ShapeDrawable().apply { intrinsicWidth = 200; intrinsicHeight = 100 })
        early.skipMatrixAnimation()
        // A matrix set before layout is applied once the view is laid out.
        AnimateMatrixBindingAdapter.animateMatrix(early, Matrix().apply { setRotate(90f) })
        early.layout(0, 0, 400, 400)
        assertEquals(RectF(100f, 0f, 300f, 400f), RectF(0f, 0f, 200f, 100f).also { early.imageMatrix.mapRect(it) })
        // Each entry is interpolated: halfway from 1 to 3 is 2, and from 1 to 5 is 3.
        val half = MatrixEvaluator().evaluate(0.5f, Matrix(), Matrix().apply { setScale(3f, 5f) })
        assertArrayEquals(values(Matrix().apply { setScale(2f, 3f) }), values(half), 1e-6f)
    }

    @Test
    fun observablesFollowTheFlowUntilTheScopeEnds() {
        val seen = ArrayList<Int>()
        // The block runs with the observable as receiver and is called on each set.
        val oi = ObservableInt().addOnPropertyChanged { seen.add(get()) }
        oi.set(4)
        assertEquals(listOf(4), seen)
        val scope = MainScope()
        val ints = MutableStateFlow(7)
        val bools = MutableStateFlow(false)
        val field = ints.asObservableField(scope)
        val withInitial = bools.asObservableBoolean(scope, true)
        val int = ints.asObservableInt(scope)
        // The field stays null and withInitial keeps its initial value until the collectors on the
        // main looper run.
        assertNull(field.get())
        assertTrue(withInitial.get())
        idle()
        assertEquals(7, field.get())
        assertFalse(withInitial.get())
        assertEquals(7, int.get())
        ints.value = 8
        idle()
        assertEquals(8 to 8, field.get() to int.get())
        // Cancelling the scope stops every bridge, so the later value 9 never arrives.
        scope.cancel()
        ints.value = 9
        idle()
        assertEquals(8, field.get())
    }

    private fun values(m: Matrix) = FloatArray(9).also { m.getValues(it) }
}
