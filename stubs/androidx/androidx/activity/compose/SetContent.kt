// Stand-in for androidx.activity.compose.setContent: keeps the content on the activity instead of
// composing it into an Android view; the host part shows it in a Compose desktop window or test.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * The library version also takes an optional parent CompositionContext, which this stub lacks.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}
