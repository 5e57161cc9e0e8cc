/*
 * Picks an installed browser package that supports Custom Tabs and caches it in a shared field.
 * findCustomTabsPackage lists the activities that open an http URL and keeps those whose package
 * also resolves the Custom Tabs service action. It then picks one by a fixed preference, calling
 * hasSpecializedHandlerIntents to decide whether the default browser may win. An exception during
 * the lookup is swallowed and the cached value is returned.
 */
package com.inmobi.media

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import android.util.Log

object CustomTabsHelper {
    /**
     * Cached result of the lookup; once it is non-null, later calls return it without querying the
     * package manager again.
     */
    @JvmField
    var customTabsPackage: String? = null

    @JvmStatic
    fun findCustomTabsPackage(context: Context?): String? {
        // Only resolves while no package is cached
        if (context != null && customTabsPackage == null) {
            try {
                val packageManager = context.packageManager
                val dataUri = Uri.parse("http://www.google.com")
                val intent = Intent(Intent.ACTION_VIEW, dataUri)
                var resolveInfo: ResolveInfo? = packageManager.resolveActivity(intent, 0)
                var defaultBrowserName: String? = if (resolveInfo != null) resolveInfo.activityInfo.packageName else null
                val activities = packageManager.queryIntentActivities(intent, 0)
                val supportingPackages = ArrayList<String>()
                for (info in activities) {
                    val service = Intent()
                    service.setAction("android.support.customtabs.action.CustomTabsService")
                    service.setPackage(info.activityInfo.packageName)
                    if (packageManager.resolveService(service, 0) != null) {
                        supportingPackages.add(info.activityInfo.packageName)
                    }
                }
                // Selection order: a sole candidate wins. With several, the default browser wins
                // if it supports Custom Tabs and no app has specialized handlers for the URI.
                // Otherwise the first present of the four Chrome package names below wins. If none
                // match, the field stays null, so the next call queries again.
                if (supportingPackages.isEmpty()) {
                    customTabsPackage = null
                } else if (supportingPackages.size == 1) {
                    customTabsPackage = supportingPackages[0] as String
                } else if (!TextUtils.isEmpty(defaultBrowserName) && !hasSpecializedHandlerIntents(
                        context,
                        intent
                    ) && supportingPackages.contains(defaultBrowserName)
                ) {
                    customTabsPackage = defaultBrowserName
                } else if (supportingPackages.contains("com.android.chrome")) {
                    customTabsPackage = "com.android.chrome"
                } else if (supportingPackages.contains("com.chrome.beta")) {
                    customTabsPackage = "com.chrome.beta"
                } else if (supportingPackages.contains("com.chrome.dev")) {
                    customTabsPackage = "com.chrome.dev"
                } else if (supportingPackages.contains("com.google.android.apps.chrome")) {
                    customTabsPackage = "com.google.android.apps.chrome"
                }
                return customTabsPackage

            } catch (e: Exception) {
            }
        }
        // Reached when context is null, a package is already cached, or the lookup threw; the
        // cached value, possibly null, is returned.
        return customTabsPackage
    }

    fun hasSpecializedHandlerIntents(context: Context, intent: Intent): Boolean {
        try {
            for (info in context.packageManager.queryIntentActivities(intent, 64)) {
                val intentFilter = info.filter
                // An activity counts as specialized when its filter declares both data authorities
                // and data paths, rather than matching any http link.
                if (intentFilter != null && intentFilter.countDataAuthorities() != 0 && intentFilter.countDataPaths() != 0 &&
                    info.activityInfo != null
                ) {
                    return true
                }
            }
        } catch (e: RuntimeException) {
            Log.e("f3", "Runtime exception while getting specialized handlers")
        }
        return false
    }
}
