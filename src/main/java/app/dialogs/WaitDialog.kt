/*
 * A non-cancelable dialog that starts a check 100 ms after show. Each check removes the conditions
 * that PendingConditionFilter matches. If the list is then empty, the check calls the listener and
 * dismisses the dialog; otherwise it schedules another check. Conditions may be added from any
 * thread, because adding and checking both lock the list.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.annotation.StringRes
import app.base.LayoutIds
import app.base.ResourceIds2

internal class WaitDialog(
    context: Context,
    onDismiss: DismissListener
) : Dialog(context) {
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Bound to this dialog and its listener, so the check can repost itself through scheduleCheck.
     */
    private val dismissRunnable: Runnable = Runnable { checkConditionsAndDismiss(this, onDismiss) }
    private val conditions = ArrayList<Condition>()

    init {
        setCancelable(false)
        setContentView(LayoutIds.wait_dialog)
    }

    private fun scheduleCheck() {
        val handler = this.handler
        val runnable = this.dismissRunnable
        handler.postDelayed(runnable, 100)
    }

    fun addCondition(condition: Condition) {
        synchronized(this.conditions) {
            this.conditions.add(condition)
        }
    }

    override fun cancel() {
        // Removing the pending check stops the polling, so the listener is not called after
        // cancel.
        handler.removeCallbacks(dismissRunnable)
        super.cancel()
    }

    fun setMessage(@StringRes messageRes: Int) {
        val view = findViewById<TextView>(ResourceIds2.wait_message)!!
        view.setText(messageRes)
        view.visibility = 0
    }

    override fun show() {
        super.show()
        // Polling starts only here, so conditions added before show are included in the first
        // check.
        scheduleCheck()
    }

    fun interface Condition {
        fun isSatisfied(): Boolean
    }

    object PendingConditionFilter : (Condition) -> Boolean {
        override fun invoke(condition: Condition): Boolean {
            return !condition.isSatisfied()
        }
    }

    fun interface DismissListener {
        fun onDismiss()
    }

    companion object {
        private fun checkConditionsAndDismiss(waitDialog: WaitDialog, onDismiss: DismissListener) {
            synchronized(waitDialog.conditions) {
                waitDialog.conditions.removeAll(PendingConditionFilter)
                // A dialog with no conditions is dismissed at the first check, 100 ms after show.
                if (waitDialog.conditions.isEmpty()) {
                    // Runs while the list lock is held, before the dialog is dismissed.
                    onDismiss.onDismiss()
                    waitDialog.dismiss()
                } else {
                    waitDialog.scheduleCheck()
                }
            }
        }
    }
}
