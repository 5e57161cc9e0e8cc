/*
 * Shares one lazily built Picasso among callers and tracks the contexts that acquired it through
 * weak references. acquire records the context and, on first use, builds the instance and
 * registers activity lifecycle callbacks; when a tracked activity is destroyed its entry is
 * removed, and once the list is empty the callbacks are unregistered and Picasso is shut down and
 * cleared. The instance and the list are only changed under one lock. createProxy separately turns
 * an InvocationHandler into a Picasso Callback.
 */
package com.inmobi.media

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object PicassoHolder {
  @SuppressLint("StaticFieldLeak")
  @Volatile
  private var picasso: Picasso? = null
  private const val tag = "qa"
  private val lock = Any()
  /**
   * Weak references let a tracked context be collected even while it stays listed.
   */
  private val contexts = ArrayList<WeakReference<Context>>()
  private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
      synchronized(lock) {
        if (picasso == null) return

        // Activities destroyed without ever calling acquire are not in the list and are ignored.
        val reference = findReference(activity) ?: return
        contexts.remove(reference)
        // The last tracked context is gone, so the shared instance is released
        if (contexts.isEmpty()) {
          activity.application.unregisterActivityLifecycleCallbacks(this)
          picasso.toString()
          picasso?.shutdown()
          picasso = null
        }
      }

    }
  }

  fun acquire(context: Context): Picasso = synchronized(lock) {
    // Repeated acquire from the same context adds no second entry.
    if (findReference(context) == null) {
      contexts.add(WeakReference(context))
    }

    // Builds only when no instance exists; storing it and registering callbacks inside the lock
    // means concurrent first callers share one instance.
    picasso ?: Picasso.Builder(context).build().apply {
      picasso = this
      context.registerLifecycleCallbacks(lifecycleCallbacks)
    }
  }

  fun createProxy(connectionCallbackHandler: InvocationHandler): Any? {
    var connectionCallbackObject: Any? = null
    try {
      // The proxy implements only Callback, so its onSuccess and onError calls all go to the given
      // handler.
      connectionCallbackObject = Proxy.newProxyInstance(Callback::class.java.classLoader, arrayOf<Class<*>>(Callback::class.java), connectionCallbackHandler)
    } catch (e: Exception) {
      // Proxy creation failed; null is returned
    }
    return connectionCallbackObject
  }

  private fun findReference(context: Context): WeakReference<Context>? {
    for (i in contexts.indices) {
      val ref = contexts[i]
      // Matches by equals on the live referent; a cleared reference returns null and never
      // matches.
      if (ref.get()?.equals(context) == true) {
        return contexts[i]
      }
    }

    return null
  }
}
