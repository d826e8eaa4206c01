/*
 * Data binding adapters that render formatted HTML into a TextView, bind a float both ways through
 * an EditText, and show an error text.
 */
package com.alvizo.widget

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.TextUtilsCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.adapters.ListenerUtil
import com.alvizo.support.R

object TextBindingConverters {

    interface OnLinkClickedListener {
        fun onLinkClicked(link: String): Boolean
    }

    @JvmStatic
    @BindingAdapter(
        "htmlText",
        "htmlArgs",
        "htmlTags",
        "htmlOnLinkClicked",
        requireAll = false
    )
    fun TextView.setHtml(
        text: String?,
        inputArgs: Array<Any?>?,
        tagHandler: Html.TagHandler?,
        clickedListener: OnLinkClickedListener?
    ) {
        // String arguments are HTML-encoded before formatting so their characters show as literal
        // text instead of markup. Other values pass through unchanged, and a null array formats
        // with no arguments.
        val args = inputArgs?.map { arg ->
            if (arg is String) {
                TextUtilsCompat.htmlEncode(arg)
            } else arg
        }?.toTypedArray() ?: arrayOf()
        val spannedText: Spanned? = if (text != null) {
            // text is itself the format string: "<b>%s</b>" with the argument "a<b" becomes
            // "<b>a&lt;b</b>", which renders a bold a<b.
            val formattedText = String.format(text, *args)
            HtmlCompat.fromHtml(
                formattedText,
                HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING,
                null,
                tagHandler
            )
        } else null
        setText(spannedText)

        // With null text the view is cleared, but its previous movement method stays.
        if (spannedText != null) {
            movementMethod = if (clickedListener != null) InternalLinkMovementMethod(clickedListener)
            else LinkMovementMethod.getInstance()
        }
    }

    @JvmStatic
    @BindingAdapter("android:text", "android:textAttrChanged")
    fun EditText.setFloat(value: Float?, attrChanged: InverseBindingListener?) {
        if (value != null) {
            val newText = value.toString()
            // Setting the text only when both it and its parsed value differ stops a loop: setText
            // fires the watcher, which calls onChange, reads the value back and binds it again.
            if (text.toString() != newText && getFloat() != value) {
                setText(newText)
            }
        }

        val newWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                attrChanged?.onChange()
            }
        }

        // trackListener stores the new watcher under the view id tag and returns the watcher from
        // the last bind, so rebinding swaps watchers instead of stacking them.
        val oldWatcher = ListenerUtil.trackListener(
            this, newWatcher,
            R.id.floatTextChangedListener
        )
        if (oldWatcher != null) {
            removeTextChangedListener(oldWatcher)
        }
        addTextChangedListener(newWatcher)
    }

    @JvmStatic
    @InverseBindingAdapter(attribute = "android:text")
    fun EditText.getFloat(): Float {
        // Empty or unparsable text reads as 0f, so "" and "abc" both give 0f. An empty field bound
        // to 0f is therefore left empty by setFloat.
        val text = this.text?.toString() ?: ""
        return try {
            text.toFloat()
        } catch (e: NumberFormatException) {
            0f
        }
    }

    @BindingAdapter("errorText")
    @JvmStatic
    fun TextView.bindErrorText(error: CharSequence?) {
        // A null error clears the one shown.
        this.error = error
    }

}
