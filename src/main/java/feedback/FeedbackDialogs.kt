/*
 * Runs a one-time feedback flow: a yes/no prompt whose Yes leads to a rating dialog that opens the
 * store page, and whose No leads to an email dialog that starts a feedback email. Each dialog is
 * stored in activity.alertDialog before show(). Follow-ups are built only while the answered
 * dialog is still that stored one, so only one dialog from this flow is tracked at a time. Small
 * listener classes route dialog callbacks into the private functions here, which size the message
 * text on show and clear the stored reference on cancel or dismiss. Closing a follow-up saves a
 * time under LAST_FEEDBACK_DISMISS, and the presence of that key stops the prompt from appearing
 * again.
 */
package feedback

import android.app.Dialog
import android.content.DialogInterface
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.appcompat.app.AlertDialog
import app.base.ProStatus
import com.brinodex.app.main.MainActivity
import app.util2.Settings2
import app.util2.TitledAlertBuilder
import app.util2.browse
import app.util2.buildDialog
import app.util2.containsPref
import app.util2.defaultPrefs
import app.util2.sendFeedbackEmail
import com.brinodex.app.R

private fun onEmailConfirmClick(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    sendFeedbackEmail(activity, dialog, which)
}

private fun sendFeedbackEmail(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    // Passes the current pro flag and a fixed false to the activity's email helper; the dialog and
    // which arguments are not used.
    activity.sendFeedbackEmail(ProStatus.isPro(), false)
}

private fun onRatingConfirmClick(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    openMarketRating(activity, dialog, which)
}

private fun openMarketRating(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    val url = "market://details?id=" + activity.packageName
    activity.browse(url)
}

private fun onPromptNoClick(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    openEmailFromPrompt(activity, dialog, which)
}

private fun onPromptYesClick(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    openRatingFeedback(activity, dialog)
}

private fun openEmailFromPrompt(
    activity: MainActivity,
    dialog: DialogInterface,
    which: Int,
) {
    openEmailFeedback(activity, dialog)
}

private fun onPromptShown(
    dialog: AlertDialog,
    d: DialogInterface,
) {
    applyXLargeMessageSize(dialog, d)
}

private fun onFeedbackShown(
    dialog: AlertDialog,
    d: DialogInterface,
) {
    applyLargeMessageSize(dialog, d)
}

private fun applyLargeMessageSize(
    dialog: AlertDialog,
    d: DialogInterface,
) {
    setMessageTextSize(dialog, R.dimen.BT_textSizeLarge)
}

private fun applyXLargeMessageSize(
    dialog: AlertDialog,
    d: DialogInterface,
) {
    setMessageTextSize(dialog, R.dimen.BT_textSizeXLarge)
}

/**
 * Called only from show listeners, because the message TextView is looked up inside the shown
 * dialog; the !! throws if the dialog has no android.R.id.message view. getDimensionPixelSize
 * already returns pixels, hence the PX unit.
 */
private fun setMessageTextSize(
    dialog: Dialog,
    @DimenRes sizeRes: Int,
) {
    val top = dialog.findViewById<TextView>(android.R.id.message)!!
    top.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialog.context.resources.getDimensionPixelSize(sizeRes).toFloat())
}

private fun clearActiveDialog(
    dialog: AlertDialog,
    activity: MainActivity,
    d: DialogInterface,
) {
    // Clears the activity's reference only while it still points at this dialog, so a newer dialog
    // that already replaced it stays tracked.
    if (dialog == activity.alertDialog) {
        activity.alertDialog = null
    }
}

private class EmailConfirmListener(
    private val activity: MainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onEmailConfirmClick(activity, dialog, which)
    }
}

private class RatingConfirmListener(
    private val activity: MainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onRatingConfirmClick(activity, dialog, which)
    }
}

private class PromptNoListener(
    private val activity: MainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onPromptNoClick(activity, dialog, which)
    }
}

/**
 * The prompt gets only a cancel listener, so backing out of it clears the active reference without
 * saving LAST_FEEDBACK_DISMISS, and the prompt can be offered again later; after a Yes or No click
 * the reference is instead replaced by showDialog.
 */
private class PromptCancelListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
) : DialogInterface.OnCancelListener {
    override fun onCancel(d: DialogInterface) {
        clearActiveDialog(dialog, activity, d)
    }
}

private class FeedbackShowListener(
    private val dialog: AlertDialog,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        onFeedbackShown(dialog, d)
    }
}

private class PromptShowListener(
    private val dialog: AlertDialog,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        onPromptShown(dialog, d)
    }
}

private class FeedbackDismissListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface) {
        onFeedbackDismissed(dialog, activity, d)
    }
}

private class RatingDialogBuilder(
    private val activity: MainActivity,
) : (TitledAlertBuilder) -> Unit {
    override fun invoke(builder: TitledAlertBuilder) {
        builder.setIcon(R.drawable.modal_feedback)
        builder.setMessage(R.string.feedback_rate_text)
        // The Yes label is formatted with the capitalised brand name string. The negative button
        // has no listener and just closes the dialog, which still fires the dismiss listener set
        // in showDialog.
        val rateYes = activity.getString(R.string.feedback_rate_yes, activity.getString(R.string.caps_safe_brand_name))
        builder.setPositiveButton(rateYes, RatingConfirmListener(activity))
        builder.setNegativeButton(R.string.feedback_rate_no, null)
    }
}

private class EmailDialogBuilder(
    private val activity: MainActivity,
) : (TitledAlertBuilder) -> Unit {
    override fun invoke(builder: TitledAlertBuilder) {
        builder.setIcon(R.drawable.modal_feedback)
        builder.setMessage(R.string.feedback_email_text)
        builder.setPositiveButton(R.string.feedback_email_yes, EmailConfirmListener(activity))
        builder.setNegativeButton(R.string.feedback_email_no, null)
    }
}

private class PromptDialogBuilder(
    private val activity: MainActivity,
) : (TitledAlertBuilder) -> Unit {
    override fun invoke(builder: TitledAlertBuilder) {
        val brandName = activity.getString(R.string.brandName)
        builder.setIcon(R.drawable.modal_feedback)
        builder.setMessage(activity.getString(R.string.feedback_dialog_question, brandName))
        // Yes goes to the rating dialog through a lambda and No goes through PromptNoListener to
        // the email dialog; both pass the prompt itself so showDialog can check it is still the
        // active one.
        builder.setPositiveButton(R.string.yes) { dialog, which -> onPromptYesClick(activity, dialog, which) }
        builder.setNegativeButton(R.string.no, PromptNoListener(activity))
    }
}

// Only follows up when the answered dialog is still the activity's active one.
private fun showDialog(
    activity: MainActivity,
    dialog: DialogInterface,
    configure: (TitledAlertBuilder) -> Unit,
) {
    if (dialog != activity.alertDialog) {
        return
    }

    // Inside the block the builder is this, and configure fills it with icon, message and buttons.
    val newDialog = activity.buildDialog {
        configure(this)
    }
    newDialog.setOnDismissListener(
        FeedbackDismissListener(newDialog, activity),
    )
    newDialog.setOnShowListener(
        FeedbackShowListener(newDialog),
    )
    // Stored before show() so that the dismiss listener's comparison matches this dialog and any
    // new showFeedbackDialog call sees a dialog already open.
    activity.alertDialog = newDialog
    newDialog.show()
}

private fun showEmailDialog(
    activity: MainActivity,
    dialog: DialogInterface,
) {
    showDialog(activity, dialog, EmailDialogBuilder(activity))
}

private fun showRatingDialog(
    activity: MainActivity,
    dialog: DialogInterface,
) {
    showDialog(activity, dialog, RatingDialogBuilder(activity))
}

// Records the dismissal so that the feedback prompt is not offered again.
private fun onFeedbackDismissed(
    dialog: AlertDialog,
    activity: MainActivity,
    d: DialogInterface,
) {
    // A dismiss follows every way a follow-up closes, whether by either button or by cancelling,
    // so this runs after any single pass through the rating or email dialog.
    Settings2.LAST_FEEDBACK_DISMISS.saveCurrentTime(dialog.context)
    clearActiveDialog(dialog, activity, d)
}

/**
 * The dialog argument must be the one whose button was pressed and still the activity's active
 * dialog, or nothing is shown.
 */
fun openEmailFeedback(
    activity: MainActivity,
    dialog: DialogInterface,
) {
    showEmailDialog(activity, dialog)
}

fun openRatingFeedback(
    activity: MainActivity,
    dialog: DialogInterface,
) {
    showRatingDialog(activity, dialog)
}

fun showFeedbackDialog(activity: MainActivity) {
    // Never stacks the prompt on top of another tracked dialog.
    if (activity.alertDialog != null) {
        return
    }

    val pref = defaultPrefs(activity)
    // Only the presence of the key is checked, not the saved time, so any earlier follow-up
    // dismissal suppresses the prompt.
    if (containsPref(pref, Settings2.LAST_FEEDBACK_DISMISS)) {
        return
    }

    val dialog = activity.buildDialog {
        PromptDialogBuilder(activity)(this)
    }
    dialog.setOnCancelListener(
        PromptCancelListener(dialog, activity),
    )
    dialog.setOnShowListener(
        PromptShowListener(dialog),
    )
    activity.alertDialog = dialog
    dialog.show()
}
