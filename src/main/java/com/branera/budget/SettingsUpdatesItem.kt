/*
 * Renders the app-updates entry of a settings list: a title, then a card with the installed
 * version, a status line, a check button and, once a newer release is known, an install button.
 * The class keeps no state of its own. It reads the three MutableState values it is given while
 * composing and writes them from coroutines launched on the given scope, so each write recomposes
 * the item. A check maps every fetch result onto the status message and stores a release only when
 * one is available. Install passes that stored release to the installer and reports the outcome in
 * the same message.
 */
package com.branera.budget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.branera.budget.updater.BudgetRelease
import com.branera.budget.updater.BudgetUpdateInstaller
import com.branera.budget.updater.BudgetUpdateRepository
import com.branera.budget.updater.UpdateCheckResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsUpdatesItem(
    private val scope: CoroutineScope,
    private val updateRepo: BudgetUpdateRepository,
    private val updateMessage: MutableState<String?>,
    private val checkingUpdate: MutableState<Boolean>,
    private val latestRelease: MutableState<BudgetRelease?>,
    private val updateInstaller: BudgetUpdateInstaller,
) {
@Composable
    fun LazyItemScope.Content() {
            Text("App updates",
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.SystemUpdate, null)
                        Spacer(Modifier.width(12.dp))
                        // Weight 1f gives this column the width left over after the icon and
                        // spacer, so a long message wraps instead of widening the row.
                        Column(Modifier.weight(1f)) {
                            Text("Budget ${BuildConfig.VERSION_NAME}", fontWeight = FontWeight.Bold)
                            // A null message shows this default hint, which is also what appears
                            // while a check is running.
                            Text(updateMessage.value ?: "Signed updates are installed from inside Budget.")
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Setting this flag first disables the button and shows the
                                // spinner, so a second tap cannot start a parallel fetch.
                                checkingUpdate.value = true
                                updateMessage.value = null
                                when (val result = updateRepo.fetchLatest()) {
                                    is UpdateCheckResult.Available -> {
                                        // Only this branch writes latestRelease. Up-to-date and
                                        // failure results leave any release from an earlier check
                                        // in place, so its install button stays visible.
                                        latestRelease.value = result.release
                                        updateMessage.value = "Budget ${result.release.versionName} is available."
                                    }
                                    is UpdateCheckResult.UpToDate -> updateMessage.value = result.message
                                    is UpdateCheckResult.Failure -> updateMessage.value = result.message
                                }
                                checkingUpdate.value = false
                            }
                        },
                        enabled = !checkingUpdate.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { if (checkingUpdate.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Check for updates") }
                    // Read once into a local so it smart-casts to non-null, and so the click
                    // handler installs the same release named on the button.
                    val release = latestRelease.value
                    if (release != null) Button(
                        onClick = {
                            scope.launch {
                                updateMessage.value = "Downloading and verifying Budget ${release.versionName}..."
                                // runCatching turns an exception from the download or install into
                                // a failure result, so it ends up in the status line.
                                val result = runCatching { updateInstaller.downloadAndInstall(release) }
                                updateMessage.value = result.fold(
                                    onSuccess = { it.message },
                                    onFailure = { "Update failed: ${it.message ?: it::class.java.simpleName}" },
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Install version ${release.versionName}")
                    }
                }
            }
    }
}
