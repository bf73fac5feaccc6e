package com.example.oriondating

import android.util.Log
import timber.log.Timber

/**
 * Logs warnings and errors only; debug and info lines are dropped.
 */
class ReleaseTree : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.WARN

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "OrionDating", if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
    }
}
