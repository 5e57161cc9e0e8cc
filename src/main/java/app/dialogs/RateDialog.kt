/*
 * A full-screen dialog shows an image that opens the app's store listing when tapped. It first
 * tries the market: link and opens the Play Store web page only when browse reports that the link
 * failed.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import app.base.LayoutIds
import app.base.ResourceIds2
import app.util2.browse

class RateDialog(context: Context, resId: Int) : Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
    init {
        requestWindowFeature(1)
        setContentView(LayoutIds.rate_dialog)
        val imageView = findViewById<ImageView>(ResourceIds2.rate_image)!!
        // A resId of 0 keeps the image from the layout.
        if (resId != 0) {
            imageView.setImageResource(resId)
        }
        imageView.setOnClickListener { view -> onRateClickInternal(view) }
    }

    private fun onRateClickInternal(view: View) {
        openStoreListing()
    }

    private fun openStoreListing() {
        val context = context
        val packageName = context.packageName
        if (context.browse("market://details?id=$packageName")) {
            return
        }
        context.browse("https://play.google.com/store/apps/details?id=$packageName")
    }
}
