/*
 * Context helpers that open a URL in a viewing activity, format string resources with the brand
 * name, inflate layouts and detect large or extra-large screens.
 */
@file:JvmName("ContextUtilsKt")

package app.util2

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import app.ads.request.Logger2
import app.ads.request.PathUtil
import app.base.AppResourceIds

/**
 * Returns false instead of throwing when starting the activity fails, for example when no app
 * handles the URI, and logs the error.
 */
inline fun Context.browse(url: String): Boolean {
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, PathUtil.parseUri(url)))
        true;
    } catch (e: Exception) {
        Logger2.printErrorThrowable("Context.browse", e)

        false;
    }
}

/**
 * The brand name always fills the first format argument, so the caller's formatArgs fill the
 * second placeholder onwards.
 */
inline fun Context.getFormattedString(@StringRes resId : Int, vararg formatArgs : Any) : String {
    return getString(resId, getString(AppResourceIds.brandName), *formatArgs)
}

inline fun Context.inflate3(@LayoutRes res: Int): View {
    return inflate2(res)
}

/**
 * attachToRoot defaults to true only when a parent is given; with no parent, as from inflate3, the
 * view comes back unattached.
 */
inline fun Context.inflate2(@LayoutRes res: Int, parent: ViewGroup? = null, attachToRoot: Boolean = parent != null): View {
    return LayoutInflater.from(this).inflate(res, parent, attachToRoot);
}

inline fun Context.isLargeScreen(): Boolean {
    // The mask keeps only the size bits of screenLayout and drops the other fields packed into the
    // same int.
    val size = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    val exact = size == Configuration.SCREENLAYOUT_SIZE_XLARGE || size == Configuration.SCREENLAYOUT_SIZE_LARGE;
    return exact
}
