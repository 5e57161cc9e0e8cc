/*
 * AlertDialog.Builder whose titles always come from the inflated alertTitle layout, installed as
 * the custom title. Setting a title by resource id resolves the text and goes through the
 * CharSequence overload. Outside callers cannot set their own custom title, because that override
 * throws. setIcon also sets a one-space plain title.
 */
package app.util2

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import app.base.LayoutIds
import app.base.ResourceIds2

class TitledAlertBuilder(context: Context) : AlertDialog.Builder(context) {
    override fun setCustomTitle(customTitleView: View?): AlertDialog.Builder {
        throw UnsupportedOperationException()
    }

    override fun setIcon(iconId: Int): AlertDialog.Builder {
        val builder = super.setIcon(iconId)

        // The super call sets the plain title directly and bypasses the inflated title view used
        // by this class's setTitle.
        super.setTitle(" ")

        return builder
    }

    override fun setTitle(@StringRes titleId: Int): AlertDialog.Builder {
        // getText keeps any styled spans in the resource string.
        return setTitle(context.getText(titleId))
    }

    override fun setTitle(title: CharSequence?): AlertDialog.Builder {
        val context = context
        val titleTextView = context.inflate2(LayoutIds.alertTitle)
                .findViewById<TextView>(ResourceIds2.alertTitleText)!!

        titleTextView.text = title

        // Calls the superclass method because this class's own setCustomTitle override throws.
        return super.setCustomTitle(titleTextView)
    }
}
