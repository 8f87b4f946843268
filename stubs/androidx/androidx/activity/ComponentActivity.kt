// Stand-in for androidx.activity.ComponentActivity, which no registry here serves: a plain Activity
// that keeps the content given to setContent, so that the host part (Launch, the tests) can show it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * The library class also owns a lifecycle, saved state and a back-press dispatcher, none of which
 * this stub has.
 */
open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
