/*
 * Robolectric tests for the composable helpers, run in a ComponentActivity whose ComposeView is
 * driven by a recomposer and frame clock that each test owns. trackRoots must run before compose
 * so that every view root created while composing lands in roots, including popups. compose sets
 * the content, and idle then pumps snapshot notifications, frames and the main looper. The tests
 * find semantics nodes by their text, click them, and check bounds, drawn pixels, state values and
 * converted strings. untrackRoots clears the callback and cancels the recomposer and its scope.
 */
package com.alvizo.composable

import android.app.Application
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeTest {
    /**
     * Holds every root created while the callback is set; nodes skips roots that are no longer
     * attached, such as a closed dropdown.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)
    // The thread's own frame clock is bound to the first test's Choreographer: each test drives
    // its own recomposer and clock
    private val clock = BroadcastFrameClock()
    /**
     * The clock in this context is the frame clock the recomposer waits on, so it recomposes only
     * when idle sends a frame.
     */
    private val scope = CoroutineScope(Dispatchers.Main + clock)
    private val recomposer = Recomposer(scope.coroutineContext)
    /**
     * Frame time sent to the clock; idle advances it by 16 ms per frame.
     */
    private var frameNanos = 0L

    /**
     * Starts the recomposer's loop in the test scope; compose relies on this loop to apply each
     * composition.
     */
    @Before
    fun trackRoots() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
    }

    /**
     * The callback is cleared first so that roots created later are not added to this list;
     * cancelling the recomposer and the scope ends the loop launched in trackRoots.
     */
    @After
    fun untrackRoots() {
        ViewRootForTest.onViewCreatedCallback = null
        activity.close()
        recomposer.cancel()
        scope.cancel()
    }

    /**
     * setup takes the activity to the resumed state; setParentCompositionContext makes the view
     * compose under this test's recomposer rather than one bound to the window.
     */
    private fun compose(content: @Composable () -> Unit) {
        val host = activity.setup().get()
        host.setContentView(ComposeView(host).apply { setParentCompositionContext(recomposer); setContent(content) })
        idle()
    }

    /**
     * Each of the 60 rounds sends pending snapshot writes so that state changes mark the
     * composition dirty, sends a frame, advances the frame time and drains the main looper. One
     * call covers 60 × 16 000 000 ns, or 0.96 s of frame time.
     */
    private fun idle() = repeat(60) {
        Snapshot.sendApplyNotifications()
        clock.sendFrame(frameNanos)
        frameNanos += 16_000_000
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens the unmerged semantics tree of each attached root, parent before children.
     */
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node matches by its text, its content description or its editable text.
     */
    private fun texts(node: SemanticsNode) = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /**
     * single fails when no node, or more than one node, carries the text, so the tests look up
     * only texts that are shown once.
     */
    private fun node(text: String) = nodes().single { text in texts(it) }

    /**
     * Bounds are in root pixels; the asserted values equal the dp sizes, so these tests run at a
     * density of 1.
     */
    private fun bounds(text: String): Rect = node(text).boundsInRoot

    /**
     * The text node itself may not be clickable, so the walk goes up to the nearest ancestor with
     * an OnClick action; idle then lets the click's state changes recompose.
     */
    private fun click(text: String) {
        generateSequence(node(text)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Writing selected back from onIndexChanged lets the label show the new choice. Before any
     * click no "Three" is shown, so the options are closed; clicking the label "One" opens them,
     * and clicking "Three" picks index 2. Afterwards only one of the three option texts is left,
     * so the list has closed and the label reads "Three".
     */
    @Test
    fun spinnerPicksAnOption() {
        var picked = -1
        var selected by mutableStateOf(0)
        compose {
            Spinner(label = "Number", options = arrayOf("One", "Two", "Three"), selectedIndex = selected,
                onIndexChanged = { picked = it; selected = it })
        }
        assertTrue(nodes().none { "Three" in texts(it) })
        click("One")
        click("Three")
        assertEquals(2, picked)
        assertEquals(listOf("Three"), nodes().flatMap(::texts).filter { it in listOf("One", "Two", "Three") })
    }

    /**
     * The 200 × 100 image in the 188 dp square scales to 188 × 94 and is centered, with top (188 −
     * 94) / 2 = 47 and bottom 141. The 50 × 100 image in the 40 dp square scales to 20 × 40, with
     * left (40 − 20) / 2 = 10, and starts at y 188, below the first box. The overlaid text sits at
     * the first box's top left.
     */
    @Test
    fun previewBoxInscribesImageAndOverlaysContent() {
        compose {
            Column {
                PreviewBox(bitmap = ImageBitmap(200, 100), contentDescription = "wide") { Text("over") }
                PreviewBox(painter = BitmapPainter(ImageBitmap(50, 100)), contentDescription = "tall",
                    imageModifier = Modifier.size(40.dp))
            }
        }
        // Inscribed in the 188 dp square of the default modifier, and in the given 40 dp one
        assertEquals(Rect(0f, 47f, 188f, 141f), bounds("wide"))
        assertEquals(Rect(10f, 188f, 30f, 228f), bounds("tall"))
        assertEquals(Offset.Zero, bounds("over").topLeft)
    }

    /**
     * The painter made from a platform resource must report that drawable's own intrinsic size,
     * and the tinted drawable gets a color filter. The red 4 × 2 layer and the blue 2 × 2 layer
     * are drawn into a 4 × 2 bitmap. Pixel (3, 1) lies outside the blue layer's own 2 × 2 area, so
     * finding blue there shows the top layer covering the full size.
     */
    @Test
    fun drawableResourcePaintsAtIntrinsicSize() {
        lateinit var painter: Painter
        lateinit var layered: Painter
        lateinit var tinted: Drawable
        val bottom = ShapeDrawable().apply { intrinsicWidth = 4; intrinsicHeight = 2; paint.color = Color.Red.toArgb() }
        val top = ShapeDrawable().apply { intrinsicWidth = 2; intrinsicHeight = 2; paint.color = Color.Blue.toArgb() }
        compose {
            painter = drawableResource(android.R.drawable.star_on)
            layered = painterDrawables(arrayOf(bottom, top))
            tinted = rememberDrawable(android.R.drawable.star_off, Color.Red)
        }
        val star = RuntimeEnvironment.getApplication().getDrawable(android.R.drawable.star_on)!!
        assertEquals(Size(star.intrinsicWidth.toFloat(), star.intrinsicHeight.toFloat()), painter.intrinsicSize)
        assertNotNull(tinted.colorFilter)
        val target = ImageBitmap(4, 2)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(target), Size(4f, 2f)) {
            with(layered) { draw(size) }
        }
        // The layers share the largest size and the last one is drawn on top
        assertEquals(Size(4f, 2f), layered.intrinsicSize)
        assertEquals(Color.Blue.toArgb(), target.asAndroidBitmap().getPixel(3, 1))
    }

    /**
     * hideUnless(false) must keep the space of its 30 dp box without placing that box: the shown
     * box lands at y 30, and the hidden one never reports a position. inscribe rejects a zero
     * second argument with IllegalStateException.
     */
    @Test
    fun modifiersKeepSpaceOfHiddenContent() {
        val placed = mutableMapOf<String, Float>()
        compose {
            Column {
                Box(Modifier.hideUnless(false)) {
                    Box(Modifier.size(30.dp).onGloballyPositioned { placed["hidden"] = it.positionInRoot().y })
                }
                Box(Modifier.visibility(true)) {
                    Box(Modifier.size(10.dp).onGloballyPositioned { placed["shown"] = it.positionInRoot().y })
                }
            }
        }
        assertEquals(mapOf("shown" to 30f), placed)
        assertThrows(IllegalStateException::class.java) { Modifier.inscribe(4, 0) }
    }

    /**
     * Each list is 50 dp tall and holds 10 dp items. The 20 items of the long list make 200 dp, so
     * it starts away from the end. The 2 items of the short list make 20 dp and fit, so it counts
     * as at the end. The empty list counts as not at the end. Scrolling to index 19, the last
     * item, flips the long list to true once idle lets the state update.
     */
    @Test
    fun scrolledToEnd() {
        val long = LazyListState()
        val short = LazyListState()
        val empty = LazyListState()
        lateinit var ends: List<State<Boolean>>
        compose {
            Column {
                LazyColumn(Modifier.height(50.dp), state = long) { items(20) { Box(Modifier.size(10.dp)) } }
                LazyColumn(Modifier.height(50.dp), state = short) { items(2) { Box(Modifier.size(10.dp)) } }
                LazyColumn(Modifier.height(50.dp), state = empty) { }
                ends = listOf(long, short, empty).map { it.rememberIsScrolledToEnd() }
            }
        }
        assertEquals(listOf(false, true, false), ends.map { it.value })
        runBlocking { long.scrollToItem(19) }
        idle()
        assertEquals(listOf(true, true, false), ends.map { it.value })
    }

    /**
     * No handler runs at composition. Raising the same value "a" twice runs the handler twice, and
     * the Unit event runs its handler once for its one raise.
     */
    @Test
    fun uiEventRunsHandlerOncePerRaise() {
        val seen = mutableListOf<String>()
        var units = 0
        lateinit var event: MutableState<UiEvent<String>>
        lateinit var unitEvent: MutableState<UiEvent<Unit>>
        compose {
            event = rememberUiEvent<String> { seen += it }
            unitEvent = rememberUiEvent { units++ }
        }
        assertEquals(emptyList<String>(), seen)
        event.raiseUiEvent("a")
        idle()
        event.raiseUiEvent("a")
        idle()
        unitEvent.raiseUiEvent()
        idle()
        assertEquals(listOf("a", "a"), seen)
        assertEquals(1, units)
    }

    /**
     * The arguments are inserted as plain text, so "a<b" stays three characters and is not read as
     * a tag. Offsets in "a<b it un link red bg 7" are: bold 0–3, italic 4–6, underline 7–9, link
     * 10–14, red 15–18 and green background 19–21. The base style covers the whole text, for seven
     * spans in all. The link also gets a Url annotation over the same 10–14 range.
     */
    @Test
    fun htmlToAnnotatedStringMapsDefaultSpans() {
        val link = SpanStyle(color = Color.Blue)
        val html = "<b>%s</b> <i>it</i> <u>un</u> <a href=\"https://x.test/\">link</a> " +
            "<font color=\"#FF0000\">red</font> <span style=\"background-color:#00FF00\">bg</span> %d"
        val s = html.htmlToAnnotatedString(SpanStyle(fontSize = 20.sp), link, "a<b", 7)
        assertEquals("a<b it un link red bg 7", s.text)
        val styles = s.spanStyles.associate { (it.start to it.end) to it.item }
        assertEquals(SpanStyle(fontSize = 20.sp), styles[0 to s.length])
        assertEquals(SpanStyle(fontWeight = FontWeight.Bold), styles[0 to 3])
        assertEquals(SpanStyle(fontStyle = FontStyle.Italic), styles[4 to 6])
        assertEquals(SpanStyle(textDecoration = TextDecoration.Underline), styles[7 to 9])
        assertEquals(link, styles[10 to 14])
        assertEquals(SpanStyle(color = Color.Red), styles[15 to 18])
        assertEquals(SpanStyle(background = Color.Green), styles[19 to 21])
        assertEquals(7, styles.size)
        assertEquals(listOf(AnnotatedString.Range<LinkAnnotation>(LinkAnnotation.Url("https://x.test/"), 10, 14)),
            s.getLinkAnnotations(0, s.length))
        assertEquals(AnnotatedString(""), "".toAnnotatedString())
    }
}
