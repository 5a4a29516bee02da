/*
 * Shows the home screen's runtime modules from the bundle's manifests, passing on every manifest
 * except the spending pots one.
 */
package com.branera.budget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.branera.budget.runtimehost.RuntimeBundle
import com.branera.budget.runtimehost.RuntimeManifest
import com.branera.budget.runtimehost.RuntimeModules

internal class DashboardRuntimeItem(
    private val runtimeBundle: RuntimeBundle,
    private val onOpenRuntime: (RuntimeManifest) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Spending pots are left out of the generic runtime modules on the home screen.
        val runtimeManifests =
            runtimeBundle.manifests.filter {
                // The key match is exact and case-sensitive, so only a key equal to
                // "spending_pots" is dropped.
                it.manifestKey != "spending_pots"
            }
        // The filter runs again on every recomposition because its result is not remembered.
        RuntimeModules(runtimeManifests, "home", onOpenRuntime)
    }
}
