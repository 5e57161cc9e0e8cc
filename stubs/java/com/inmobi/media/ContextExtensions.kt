// Stand-in for an extension of the InMobi ads SDK (not served by any registry): registers activity
// callbacks on the application the context belongs to.
package com.inmobi.media

import android.app.Application
import android.content.Context

fun Context.registerLifecycleCallbacks(callbacks: Application.ActivityLifecycleCallbacks) {
    (applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
}
