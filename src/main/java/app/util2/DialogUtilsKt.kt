/*
 * Context extensions that build AlertDialogs through TitledAlertBuilder, so every title is drawn
 * with its inflated title view. buildDialog applies a configuration lambda and then either shows
 * or only creates the dialog; the view and message helpers are thin wrappers around it.
 * showEditTextDialog inflates an input layout, lets EditTextDialogConfig add the buttons, and then
 * wires the Enter key. Accepting by button or by Enter hands the current text to onAccept, and
 * only the button path also hides the keyboard.
 */
@file:JvmName("DialogUtilsKt")

package app.util2

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.base.AppResourceIds
import app.base.LayoutIds
import app.base.ResourceIds2

/**
 * The keyboard is hidden before the callback runs, so onAccept sees it already dismissed.
 */
fun Context.acceptText(
    view: View,
    onAccept: (String) -> Unit,
    editText: EditText
) {
    hideKeyboard(view)
    onAccept(editText.text.toString())
}

fun Context.showViewDialog(view: View, show: Boolean) = buildDialog(show) {
    setView(view)
}

/**
 * Both branches return an AlertDialog; show() on the builder creates the dialog and displays it at
 * once.
 */
fun Context.buildDialog(show: Boolean = false, config: TitledAlertBuilder.() -> Unit) =
    TitledAlertBuilder(this).run {
        config(this)

        if (show) {
            show()
        } else {
            create()
        }
    }

fun Context.showEditTextDialog(
    @StringRes titleId: Int,
    @StringRes positiveId: Int,
    inputType: Int,
    @StringRes messageId: Int = 0,
    initialText: String? = null,
    show: Boolean = false,
    onAccept: (String) -> Unit
): AlertDialog {

    val dialogView = inflate2(LayoutIds.editTextDialog)
    // The non-null assertions throw if the inflated layout lacks either id.
    val text = dialogView.findViewById<EditText>(ResourceIds2.editTextDialogInput)!!
    val messageView = dialogView.findViewById<TextView>(ResourceIds2.editTextDialogMessage)!!

    // Zero is not a valid resource id, so it means "no message" and removes the message view from
    // the layout.
    if (messageId == 0) {
        messageView.visibility = View.GONE
    } else {
        messageView.setText(messageId)
    }

    if (initialText != null) {
        text.setText(initialText)
        // Places the cursor after the prefilled text.
        text.setSelection(text.text.length)
    }

    text.inputType = inputType

    val dialog = buildDialog(
        config = EditTextDialogConfig(titleId, dialogView, positiveId, this, onAccept, text)
    )

    // Registered only after the dialog exists, because the Enter handler needs it to dismiss.
    text.setOnKeyListener { view, keyCode, event ->
        acceptOnEnter(
            onAccept,
            text,
            dialog,
            view,
            keyCode,
            event
        )
    }

    if (this is AppCompatActivity) {
        ViewUtils.hideDialogKeyboard(dialog)
    }

    // The dialog is returned whether or not it was shown, so a caller can show it later.
    if (show) {
        dialog.show()
    }

    return dialog
}

private fun acceptOnEnter(
    onAccept: (String) -> Unit,
    text: EditText,
    dialog: AlertDialog,
    view: View,
    keyCode: Int,
    event: KeyEvent
): Boolean {
    // Only the key-down event accepts, so the matching key-up does not fire onAccept a second
    // time; returning true consumes Enter, while other keys return false and keep their normal
    // handling.
    return if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
        onAccept(text.text.toString())
        dialog.dismiss()
        true
    } else {
        false
    }
}

/**
 * The dialog is created but not shown; extra runs last, so it can replace the OK button or add
 * more settings.
 */
fun Context.showMessageDialog(
    @StringRes titleId: Int,
    message: String,
    extra: (TitledAlertBuilder) -> Unit = {}
): AlertDialog {
    return buildDialog {
        setTitle(titleId)

        val dialogView = context
                .inflate2(LayoutIds.alertMessage)
                .findViewById<TextView>(ResourceIds2.alertDialogMessage)!!

        dialogView.text = message
        setView(dialogView)
        setPositiveButton(AppResourceIds.ok, null)
        extra(this)
    }
}

fun Context.hideKeyboard(view: View) {
    val imm =
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
    // The view's window token selects the window whose soft keyboard is closed.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
