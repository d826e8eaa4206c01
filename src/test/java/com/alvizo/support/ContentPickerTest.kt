/*
 * Drives a ContentPicker from inside a Robolectric FragmentActivity through a whole pick.
 * requestContent launches an ACTION_GET_CONTENT activity, and the test feeds a result back to it.
 * The picker then either hands the URIs to the activity's acceptContent at once or first asks for
 * read permissions, finishing only when onRequestPermissionsResult arrives. The activity records
 * every list it accepts, so the assertions compare the sequence of hand-overs, including the
 * cancel and denied lists. The picker's pending state is saved and loaded under one key through
 * the activity's save and restore hooks, which lets a test recreate the activity between the
 * request and the answer.
 */
package com.alvizo.support

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentPickerTest {
    /**
     * Test host that is both the activity the picker launches from and its Callback, so results
     * and permission answers routed to the activity reach the picker.
     */
    class PickActivity : FragmentActivity(), ContentPicker.Callback {
        /**
         * Each accepted call appends one list, so an empty outer list means nothing was handed
         * over yet.
         */
        val accepted = mutableListOf<List<Uri>>()
        /**
         * Built in a field initializer so the picker exists before onCreate calls load on it.
         */
        val picker = ContentPicker(readPermissions, this)
        override fun acceptContent(uriList: List<Uri>) { accepted += uriList }
        /**
         * Left empty; rationaleDialogAsksAgain shows that a permission request still follows when
         * the rationale flag is set.
         */
        override fun showRationale(uriList: List<Uri>) {}
        // Robolectric's activity manager grants every URI, so only the held permissions count here.
        override fun checkUriPermission(uri: Uri?, read: String?, write: String?, pid: Int, uid: Int, flags: Int) =
            checkPermission(read!!, pid, uid)
        /**
         * The same key "picker" is used in save, so state written before a recreate is found again
         * here.
         */
        override fun onCreate(state: Bundle?) { super.onCreate(state); picker.load("picker", state) }
        override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); picker.save("picker", out) }
    }

    private val uri = Uri.parse("content://media/external/images/1")
    /**
     * setup() runs the activity through create, start and resume, so load has already run before
     * any test calls pick.
     */
    private val controller = Robolectric.buildActivity(PickActivity::class.java).setup()
    /**
     * A getter rather than a stored value, because controller.recreate() replaces the activity
     * instance and later calls must reach the new one.
     */
    private val activity get() = controller.get()

    /** Picks [uri] and returns the permission request code, or null when none was asked. */
    private fun pick(result: Intent?): Int? {
        activity.picker.requestContent("image/*")
        // Takes the launched intent so the result can be delivered as the answer to that same
        // request.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // A null result stands for the user backing out: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        // Null when no permission request was recorded, which is how callers tell an immediate
        // hand-over from a pending one.
        return shadowOf(activity).lastRequestedPermission?.requestCode
    }

    private fun answer(code: Int, vararg grants: Int) =
        activity.onRequestPermissionsResult(code, readPermissions, grants)

    @Test
    fun pickedContentIsHandedOverOncePermissionsAreGranted() {
        // The permissions are not granted yet, so the pick must produce a request code and hold
        // the URI back.
        val code = pick(Intent().setData(uri))!!
        assertEquals(readPermissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf<List<Uri>>(), activity.accepted)
        // One PERMISSION_GRANTED per requested permission, in the same order as readPermissions.
        answer(code, *IntArray(readPermissions.size) { PERMISSION_GRANTED })
        assertEquals(listOf(listOf(uri)), activity.accepted)
    }

    @Test
    fun grantedPicksPassAtOnceAndCancelOrDenialGiveEmptyLists() {
        // A cancelled pick asks for no permission and still reports once, with
        // ContentPicker.cancel.
        assertNull(pick(null))
        assertEquals(listOf(ContentPicker.cancel), activity.accepted)
        // Any single PERMISSION_DENIED among the grants turns the result into ContentPicker.denied
        // rather than the URI.
        answer(pick(Intent().setData(uri))!!, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertEquals(listOf(ContentPicker.cancel, ContentPicker.denied), activity.accepted)
        // Once the permissions are held app-wide, the next pick skips the request and reaches
        // acceptContent straight from the activity result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*readPermissions)
        // Cleared so the next assertion sees only the hand-over from this pick.
        activity.accepted.clear()
        activity.picker.requestContent("image/*")
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(listOf(uri)), activity.accepted)
    }

    @Test
    fun rationaleDialogAsksAgain() {
        // With the rationale flag set for every permission, the pick still ends in a request whose
        // grant delivers the URI.
        readPermissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        val code = pick(Intent().setData(uri))!!
        answer(code, *IntArray(readPermissions.size) { PERMISSION_GRANTED })
        assertEquals(listOf(listOf(uri)), activity.accepted)
    }

    @Test
    fun pendingContentSurvivesRecreation() {
        val code = pick(Intent().setData(uri))!!
        // Recreating between the request and the answer forces the pending URI to survive through
        // save and load, since the answer goes to the new activity's picker.
        controller.recreate()
        answer(code, *IntArray(readPermissions.size) { PERMISSION_GRANTED })
        assertEquals(listOf(listOf(uri)), activity.accepted)
    }
}
