/*
 * Writes messages to Android's log, filtered by a minimum level, and can forward exceptions to
 * Firebase Crashlytics. Levels compare by enum order, so the default WARN drops debug and info
 * messages, while OFF silences everything.
 */
package co.uk.obvitia.softphone.utilities

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object Logger {

    @Suppress("UNUSED")
    enum class LogLevel { DEBUG, INFO, WARN, ERROR, OFF }

    private var mLogLevel = LogLevel.WARN

    /**
     * Errors go to Crashlytics by default, but only when an exception is passed; the message alone
     * is never recorded there.
     */
    fun error(tag: String, message: String, exception: Throwable? = null, logInFirebase: Boolean = true) {
        if(mLogLevel <= LogLevel.ERROR)  {
            Log.e(tag, message, exception)
            if(logInFirebase) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                if(exception != null) crashlytics.recordException(exception)
            }
        }
    }

    /**
     * Unlike error, warnings reach Crashlytics only when the caller opts in.
     */
    fun warn(tag: String, message: String, exception: Throwable? = null, logInFirebase: Boolean = false) {
        if(mLogLevel <= LogLevel.WARN)  {
            Log.w(tag, message, exception)
            if(logInFirebase) {
                val crashlytics = FirebaseCrashlytics.getInstance()
                if(exception != null) crashlytics.recordException(exception)
            }
        }
    }

    fun info(tag: String, message: String) {
        if(mLogLevel <= LogLevel.INFO)  {
            Log.i(tag, message)
        }
    }

    fun debug(tag: String, message: String) {
        if(mLogLevel <= LogLevel.DEBUG)  {
            Log.d(tag, message)
        }
    }

    fun setLogLevel(level: LogLevel) {
        synchronized(Logger::class.java) {
            mLogLevel = level
        }
    }
}
