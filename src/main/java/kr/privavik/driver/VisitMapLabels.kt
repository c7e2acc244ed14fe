/*
 * Holds two stored composable lambdas, each showing one fixed Text. The first has a RowScope
 * receiver, so it can be passed directly as button content.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VisitMapLabels {
  // TextButton 안의 닫기 문구
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("\uB2EB\uAE30")
  }

  /**
   * This one has no receiver, so any composable slot can take it.
   */
  internal val mapUnavailableText: @Composable () -> Unit = {
    Text("\uB124\uC774\uBC84 \uC9C0\uB3C4\uB97C \uC5F4 \uC218 \uC5C6\uC5B4\uC694")
  }
}
