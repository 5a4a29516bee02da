/*
 * Hosts the Compose UI. On creation it schedules updates, forwards the launch intent's data string
 * to the deep-link bus, loads the theme state and renders BudgetRoot inside BudgetTheme. Later
 * intents go to the same bus, and each stop bumps a counter that BudgetRoot receives.
 */
package com.branera.budget

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.fragment.app.FragmentActivity
import com.branera.budget.runtimehost.RuntimeDeepLinkBus
import com.branera.budget.theme.BudgetTheme
import com.branera.budget.theme.BudgetThemeState
import com.branera.budget.updater.BudgetUpdateScheduler

class MainActivity : FragmentActivity() {
    // Incremented each time the activity is stopped; passed to BudgetRoot.
    private val backgroundEpoch = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        BudgetUpdateScheduler.ensure(applicationContext)
        // dataString is null when the intent carries no URI, and that null is passed to offer as
        // it is.
        RuntimeDeepLinkBus.offer(intent?.dataString)
        // Runs before setContent, whose first composition reads BudgetThemeState.themeKey.
        BudgetThemeState.initialize(applicationContext)
        setContent {
            val themeKey by BudgetThemeState.themeKey.collectAsState()
            BudgetTheme(themeKey) {
                // Reading intValue during composition means each increment in onStop recomposes
                // this call with the new count.
                BudgetRoot(activity = this@MainActivity, backgroundEpoch = backgroundEpoch.intValue)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one rather than the
        // launch intent.
        setIntent(intent)
        RuntimeDeepLinkBus.offer(intent.dataString)
    }

    override fun onStop() {
        super.onStop()
        backgroundEpoch.intValue += 1
    }
}
