/*
 * Reads layout attributes with fallbacks and walks pull-parser trees: readTag tracks tag depth so
 * a block runs once per direct child of the current element, and findTag limits that to children
 * with one name.
 */
package com.alvizo.support

import android.content.Context
import android.util.AttributeSet

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

fun AttributeSet.getAttributeValue(namespace: String?, name: String?, defaultValue: String): String =
    getAttributeValue(namespace, name) ?: defaultValue

fun AttributeSet.getAttributeStringValue(namespace: String?, name: String?, context: Context): String {
    // -1 marks an attribute that is not a resource reference; a reference resolves through the
    // context, otherwise the raw text is returned, or an empty string if absent.
    getAttributeResourceValue(namespace, name, -1).let { id ->
        if (id != -1) {
            return context.getString(id)
        }
        return getAttributeValue(namespace, name) ?: ""
    }
}

/**
 * Walks the current start tag and calls [block] on each of its direct child tags.
 * [block] may consume the child itself; the walk stops at the matching end tag.
 */
@Throws(IOException::class, XmlPullParserException::class)
fun XmlPullParser.readTag(block: XmlPullParser.() -> Unit) {
    require(XmlPullParser.START_TAG, null, null)
    var tagLevel = 0
    loop@ while (eventType != XmlPullParser.END_DOCUMENT) {
        when (eventType) {
            XmlPullParser.START_TAG -> {
                tagLevel += 1
                if (tagLevel == 2) {
                    block()
                }
                // If block moved the parser, the current event is handled without next(), so an
                // END_TAG where block stopped is still counted.
                if (eventType != XmlPullParser.START_TAG) {
                    continue@loop
                }
                next()
            }
            XmlPullParser.END_TAG -> {
                tagLevel -= 1
                if (tagLevel > 0) {
                    next()
                }
            }
            else -> next()
        }
        // For <a><b/><c><d/></c></a> the level runs 1,2,1,2,3,2,1,0, and the walk stops with the
        // parser on </a>.
        if (tagLevel == 0) {
            break
        }
    }
}

@Throws(IOException::class, XmlPullParserException::class)
fun XmlPullParser.findTag(tagName: String, block: XmlPullParser.() -> Unit) =
    readTag {
        if (name == tagName) {
            block()
        }
    }
