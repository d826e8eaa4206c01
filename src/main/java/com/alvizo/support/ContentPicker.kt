/*
 * Lets the user pick several content URIs through the system chooser and passes them to
 * Callback.acceptContent once read permission is held, asking for the permissions when it is not.
 * A subclass supplies the context, the rationale check and the result registration. URIs waiting
 * for a permission answer stay in contentUriList between the two results, and save and load carry
 * them across recreation.
 */
package com.alvizo.support

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

abstract class ContentPicker(
    val permissions: Array<String>,
    callback: Callback
) {
    interface Callback {
        fun acceptContent(uriList: List<Uri>)
        fun showRationale(uriList: List<Uri>)
    }

    private val contentUriList = mutableListOf<Uri>()

    /**
     * Both launchers are registered by property initializers while the object is constructed; this
     * one keeps the URIs in contentUriList whenever a permission result must decide them.
     */
    val getContent = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uriList ->
        contentUriList.clear()

        // Cancel and denied are both empty, so callers can tell them apart only by reference.
        if (uriList.isEmpty()) {
            // Cancelled
            callback.acceptContent(cancel)
        }
        else if (context.areReadPermissionGranted(permissions, uriList)) {
            callback.acceptContent(uriList)
        }
        else if (shouldShowRequestPermissionRationale(permissions)) {
            // Never occurs?
            contentUriList.addAll(uriList)
            log.w("This case was never occurs and wasn't tested.\nTODO: show rationale dialog instead silently accept content.")
            // responseDialog just launches the permission request, so this branch ends the same
            // way as the last one.
            responseDialog()
        }
        else {
            contentUriList.addAll(uriList)
            // Request permission to acquire uriList content
            requestPermissions.launch(permissions)
        }
    }

    /**
     * Request SAF to file
     */
    fun requestContent(mimeType: String) {
        // Drops URIs left from an earlier pick, so a later permission result cannot deliver them.
        contentUriList.clear()
        getContent.launch(mimeType)
    }

    /**
     * Permission responses
     */
    @Suppress("DEPRECATION")
    private val requestPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantedMap ->
        when {
            // all returns true on an empty map, so a result with no entries counts as granted.
            grantedMap.entries.all { it.value } -> {
                // Permissions granted for particular URIs
                callback.acceptContent(contentUriList.toList())
                // toList copied the URIs first, so clearing here does not empty the list the
                // callback received.
                contentUriList.clear()
            }
            else -> {
                // Permissions denied
                callback.acceptContent(denied)
                contentUriList.clear()
            }
        }
    }

    /**
     * Read only when the chooser returns a non-empty list.
     */
    abstract val context: Context
    abstract fun shouldShowRequestPermissionRationale(permission: String): Boolean
    abstract fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I>

    fun responseDialog() {
        requestPermissions.launch(permissions)
    }

    fun save(key: String, bundle: Bundle) {
        // Saves the pending URIs so that a permission result arriving after recreation still finds
        // them; load must use the same key.
        bundle.putParcelableArrayList(key, ArrayList(contentUriList))
    }

    fun load(key: String, bundle: Bundle?) {
        contentUriList.clear()
        // The typed getter exists from API 33; below that the deprecated untyped getter is used. A
        // null bundle or a missing key leaves the list empty.
        val list =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                @Suppress("DEPRECATION")
                bundle?.getParcelableArrayList(key)
            else
                bundle?.getParcelableArrayList(key, Uri::class.java)
        if (list != null) {
            contentUriList.addAll(list)
        }
    }

    companion object: SdkTagger("ContentPicker") {
        /**
         * These are two separate empty instances, so cancel and denied differ only by reference.
         */
        val cancel: List<Uri> = java.util.Collections.unmodifiableList(ArrayList<Uri>())
        val denied: List<Uri> = java.util.Collections.unmodifiableList(ArrayList<Uri>())
    }
}
