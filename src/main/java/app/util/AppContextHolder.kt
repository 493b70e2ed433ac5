/*
 * Process-wide context holder; connectivityManager looks up the system service on every read and
 * throws if context was never set.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager

object AppContextHolder {
    lateinit var context: Context

    val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
