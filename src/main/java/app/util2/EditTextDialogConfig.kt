/*
 * Function object that fills a TitledAlertBuilder for a text-entry dialog: the title, the content
 * view, an accept button and a cancel button. Both buttons hide the soft keyboard through the
 * stored Context. Only the accept button also passes the EditText's current text to onAccept,
 * through acceptText. The click handlers sit in the companion and take every value they use as a
 * parameter.
 */
package app.util2

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.base.AppResourceIds

class EditTextDialogConfig(
    private val titleId: Int,
    private val view: View,
    private val positiveId: Int,
    private val context: Context,
    private val onAccept: (String) -> Unit,
    private val text: EditText
) : (TitledAlertBuilder) -> Unit {

    override operator fun invoke(dialog: TitledAlertBuilder) {
        with(dialog) {
            setTitle(titleId)
            setView(view)

            // The builder's own context differs from the one the dialog was built for
            setPositiveButton(positiveId, { dialogInterface, which ->
                onPositiveClick(this@EditTextDialogConfig.context, view, onAccept, text, dialogInterface, which)
            })

            setNegativeButton(
                AppResourceIds.cancel,
                { dialogInterface, which ->
                    onNegativeClick(this@EditTextDialogConfig.context, view, dialogInterface, which)
                }
            )
        }
    }

    companion object {
        /**
         * The dialog and button id are unused; AlertDialog buttons close the dialog themselves
         * after the click.
         */
        private fun onNegativeClick(context: Context, view: View, dialog: DialogInterface, id: Int) =
            context.hideKeyboard(view)

        private fun onPositiveClick(
            context: Context,
            view: View,
            onAccept: (String) -> Unit,
            text: EditText,
            dialog: DialogInterface, id: Int
        ) = context.acceptText(view, onAccept, text)
    }
}
