/*
 * Supplies the support code for picking content: a read permission set chosen by SDK level, a
 * check that this process holds read access on every given URI, and factories that turn a Fragment
 * or FragmentActivity into a ContentPicker by forwarding its context, result registration and
 * rationale queries to that host.
 */
package com.alvizo.support

import android.Manifest
import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Process
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

@JvmField
val readPermissions: Array<String> = if (SDK_INT >= Build.VERSION_CODES.Q) {
    arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_MEDIA_LOCATION
    )
} else {
    arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
}

/**
 * True only when every URI grants every permission to this process's pid and uid with the read
 * flag, and an empty content list gives true; with two URIs and two permissions there are up to
 * four checks, stopping at the first denial.
 */
fun Context.areReadPermissionGranted(
    permissions: Array<String>,
    content: List<Uri?>,
) = content.all { uri ->
    permissions.all { checkUriPermission(uri, it, null, Process.myPid(), Process.myUid(), FLAG_GRANT_READ_URI_PERMISSION) == PERMISSION_GRANTED }
}

/**
 * True if the host asks for a rationale for at least one permission; an empty array gives false.
 */
internal fun ContentPicker.shouldShowRequestPermissionRationale(permission: Array<String>): Boolean {
    return permission.any { shouldShowRequestPermissionRationale(it) }
}

/**
 * Inside the object, this@ContentPicker names the Fragment receiver of this function, not the new
 * picker, so each member forwards to the fragment.
 */
fun Fragment.ContentPicker(
    permissions: Array<String>,
    callback: ContentPicker.Callback
): ContentPicker =
    object : ContentPicker(permissions, callback) {
        // Read on each access; requireContext throws if the fragment is not attached at that
        // moment.
        override val context get() = this@ContentPicker.requireContext()

        override fun <I, O> registerForActivityResult(
            contract: ActivityResultContract<I, O>,
            callback: ActivityResultCallback<O>
        ): ActivityResultLauncher<I> = this@ContentPicker.registerForActivityResult(contract, callback)

        override fun shouldShowRequestPermissionRationale(permission: String): Boolean = this@ContentPicker.shouldShowRequestPermissionRationale(permission)
    }

fun FragmentActivity.ContentPicker(
    permissions: Array<String>,
    callback: ContentPicker.Callback
): ContentPicker =
    object : ContentPicker(permissions, callback) {
        override val context get() = this@ContentPicker

        override fun <I, O> registerForActivityResult(
            contract: ActivityResultContract<I, O>,
            callback: ActivityResultCallback<O>
        ): ActivityResultLauncher<I> = this@ContentPicker.registerForActivityResult(contract, callback)

        // Asked through ActivityCompat with the activity as host.
        override fun shouldShowRequestPermissionRationale(permission: String): Boolean = ActivityCompat.shouldShowRequestPermissionRationale(this@ContentPicker, permission)
    }
