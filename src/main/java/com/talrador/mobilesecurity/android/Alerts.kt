/*
 * Dialog helpers for activities. Message dialogs are built and shown on each call. A single
 * progress dialog is kept in one shared field, so showProgress and hideProgress must be used as a
 * pair from the same place.
 */
package com.talrador.mobilesecurity.android

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface

/**
 * The app's dialogs: a plain message, a message with up to three buttons, and one progress dialog.
 */
object Alerts {

    /**
     * Only one progress dialog is tracked, and a newer one replaces the older one.
     */
    private var progressDialog: ProgressDialog? = null

    @JvmStatic
    fun showAlert(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** A null text leaves that part out; each listener is called for its own button. */
    @JvmStatic
    fun showAlert(
        activity: Activity, message: String, title: String?,
        positiveText: String?, neutralText: String?, negativeText: String?,
        positiveListener: DialogPositiveClickListener?,
        neutralListener: DialogInterface.OnClickListener?,
        negativeListener: DialogNegativeClickListener?
    ) {
        val builder = AlertDialog.Builder(activity).setMessage(message)
        if (title != null) builder.setTitle(title)
        // A button with a null listener still dismisses the dialog, because the lambda simply
        // skips the call.
        if (positiveText != null) builder.setPositiveButton(positiveText) { _, _ -> positiveListener?.onPositiveClick() }
        if (neutralText != null) builder.setNeutralButton(neutralText, neutralListener)
        if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> negativeListener?.onNegativeClick() }
        builder.show()
    }

    @JvmStatic
    fun showProgress(activity: Activity, message: String) {
        // Any earlier progress dialog is dismissed first, so repeated calls replace it rather than
        // stack dialogs.
        hideProgress()
        progressDialog = ProgressDialog(activity).apply {
            setMessage(message)
            // The dialog cannot be cancelled by the user and stays until hideProgress runs.
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun hideProgress() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        // The field is cleared, so calling hideProgress again or with nothing shown does nothing.
        progressDialog = null
    }
}
