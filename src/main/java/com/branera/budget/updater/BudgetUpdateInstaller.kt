package com.branera.budget.updater

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import com.branera.budget.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a release into the cache's updates/ folder and hands it to the package installer only
 * when its SHA-256 matches the feed and it is signed with Budget's permanent signing certificate.
 */
class BudgetUpdateInstaller(
    private val context: Context,
) {
    private val http = HttpClient(OkHttp) { expectSuccess = true }

    suspend fun downloadAndInstall(release: BudgetRelease): UpdateInstallResult = withContext(Dispatchers.IO) {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "budget-${release.versionCode}.apk")
        val bytes = http.get(release.fileUrl).readRawBytes()
        file.writeBytes(bytes)
        if (!sha256(bytes).equals(release.sha256, ignoreCase = true)) {
            file.delete()
            return@withContext UpdateInstallResult.Error(
                "Update refused: the downloaded file's SHA-256 does not match the release feed.",
            )
        }
        val signers = context.packageManager
            .getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?.signingInfo?.apkContentsSigners.orEmpty()
            .map { sha256(it.toByteArray()) }
        if (signers.isEmpty() || signers.any { !it.equals(BuildConfig.PERMANENT_SIGNER_SHA256, ignoreCase = true) }) {
            file.delete()
            return@withContext UpdateInstallResult.Error(
                "Update refused: the file is not signed with Budget's signing certificate.",
            )
        }
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("budget.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The installer reports back to the receiver, which asks the user to confirm.
            val status = Intent(context, BudgetUpdateReceiver::class.java)
                .setAction(BudgetUpdateReceiver.ACTION_INSTALL_STATUS)
            session.commit(
                PendingIntent.getBroadcast(
                    context, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender,
            )
        }
        UpdateInstallResult.Started
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
