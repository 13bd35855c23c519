package com.quamevio.bastion.core.security

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.WindowManager

/**
 * Keeps BASTION's windows out of screenshots, screen recordings and the recent-apps preview
 * (FLAG_SECURE). Debuggable builds leave capture open for testing.
 */
object SecureWindow {

    data class Plan(val blockCapture: Boolean)

    fun planFor(context: Context): Plan =
        Plan(blockCapture = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0)

    fun apply(activity: Activity) {
        if (planFor(activity).blockCapture) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Applies the plan to every activity of the app as it is created. */
    fun coverEveryActivity(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = apply(activity)
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
