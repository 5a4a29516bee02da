/*
 * Places the pots widget as a single lazy list item and connects it to the shared transaction,
 * busy and error states. On each composition, its account list comes from dataState. The open
 * callback always passes spendingPotsManifest to onOpenRuntime. The refresh callback passes the
 * scope, all three states and the repository to refreshDashboard.
 */
package com.branera.budget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branera.budget.pots.PotHomeWidget
import com.branera.budget.runtimehost.RuntimeHostRepository
import com.branera.budget.runtimehost.RuntimeManifest
import com.branera.budget.transactions.TransactionData
import com.branera.budget.transactions.TransactionsRepository
import kotlinx.coroutines.CoroutineScope

internal class DashboardPotsItem(
    private val runtimeRepository: RuntimeHostRepository,
    private val repo: TransactionsRepository,
    private val hidePotAmounts: Boolean,
    private val onOpenRuntime: (RuntimeManifest) -> Unit,
    private val spendingPotsManifest: RuntimeManifest,
    private val scope: CoroutineScope,
    private val onViewPlan: () -> Unit,
    private val dataState: MutableState<TransactionData>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope){
        // The arguments are passed by position, so their order must follow PotHomeWidget's
        // parameter list. Reordering them could attach a callback to the wrong role.
        PotHomeWidget(
            runtimeRepository,
            repo,
            dataState.value.accounts,
            hidePotAmounts,
            { onOpenRuntime(spendingPotsManifest) },
            {
                // The same states this item reads are handed over, so anything refreshDashboard
                // writes to them shows up on the next composition.
                refreshDashboard(scope, busyState, errorState, repo, dataState)
            },
            onViewPlan,
        )
    }
}
