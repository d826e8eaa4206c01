/*
 * A link movement method that hands taps on URL spans to a listener. On ACTION_UP it turns the
 * touch point into a character offset, finds a URLSpan at that offset and passes its URL to the
 * listener. The listener's Boolean decides whether the event is consumed here or handed to
 * LinkMovementMethod.
 */
package com.alvizo.widget

import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

internal class InternalLinkMovementMethod(private val mOnLinkClickedListener: TextBindingConverters.OnLinkClickedListener):
    LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
        if(widget == null || buffer == null || event == null){
            return super.onTouchEvent(widget, buffer, event)
        }

        return when(event.action){
            MotionEvent.ACTION_UP -> {
                var x = event.x
                var y = event.y
                // Subtracting the padding and adding the scroll turns view coordinates into layout
                // coordinates.
                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop
                x += widget.scrollX
                y += widget.scrollY
                val layout = widget.layout
                val line = layout.getLineForVertical(y.toInt())
                val off = layout.getOffsetForHorizontal(line, x)
                val spans = (buffer as Spanned).getSpans(off, off, URLSpan::class.java)
                // A missing span, a null URL or a false return from the listener all fall back to
                // the default handling.
                if(spans.firstOrNull()?.let { span ->
                    span.url?.let { mOnLinkClickedListener.onLinkClicked(it) }
                } ?: false) {
                    true
                } else {
                    super.onTouchEvent(widget, buffer, event)
                }
            }
            else -> {
                super.onTouchEvent(widget, buffer, event)
            }
        }
    }
}
