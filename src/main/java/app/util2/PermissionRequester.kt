/*
 * Requests coarse location, only when hasGms is true, and external-storage write permission. Each
 * permission not yet granted goes one of two ways. If the platform says a rationale is due, it
 * becomes a dialog whose button requests that single permission. Otherwise it is queued for one
 * batched system request. The requesting flag makes an instance act only on its first call.
 */
package app.util2

import android.Manifest
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.content.DialogInterface
import android.content.pm.PackageManager
import app.base.AppResourceIds

class PermissionRequester {

    /**
     * Set on the first call; any later call returns false without checking or requesting anything.
     */
    private var requesting = false;

    fun requestPermissions(activity: AppCompatActivity, hasGms: Boolean): Boolean {
        if (requesting) {
            return false;
        }
        requesting = true;
        var shouldRequestPermission = false;
        val permissions = ArrayList<String>();

        // The && short-circuits, so without GMS the location permission is neither checked nor
        // added to the batch.
        val showAccessLocation = hasGms && checkPermission(activity, permissions, Manifest.permission.ACCESS_COARSE_LOCATION)
        val showWriteStorage = checkPermission(activity, permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (showAccessLocation) {
            showRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION, AppResourceIds.locationPermissionRationale)
        }
        if (showWriteStorage) {
            showRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, AppResourceIds.storagePermissionRationale)
        }

        // Returns true only when the batch request was sent; permissions handled through a
        // rationale dialog do not count. The batch uses request code 1 and the dialog uses 0.
        if (permissions.isNotEmpty()) {
            shouldRequestPermission = true;
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(),
                1);
        }
        return shouldRequestPermission;
    }

companion object {

/**
 * The dialog's positive button requests just this permission, through ActivityClickListener.
 */
private fun showRationale(activity: AppCompatActivity, permission: String, @StringRes message: Int): AlertDialog {

    return activity.buildDialog(true) {
        setMessage(message)
        setPositiveButton(AppResourceIds.permissionDialogButton, ActivityClickListener(activity, permission))
    }

}

/**
 * Example: a missing permission that needs a rationale returns true and is not added, a missing
 * one without a rationale is added and returns false, and a granted one changes nothing and
 * returns false.
 */
private fun checkPermission(activity: AppCompatActivity, permissions: ArrayList<String>, permission: String): Boolean {
    var showRationale = false;
    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showRationale = true;
        } else {
            permissions.add(permission);
        }
    }
    return showRationale;
}

}

private class ActivityClickListener(private val activity :AppCompatActivity, private val permission: String): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 0);
    }
}
}
