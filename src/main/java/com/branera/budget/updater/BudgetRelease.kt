package com.branera.budget.updater

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of the release feed: the newest published build and the hash of its file. */
@Serializable
data class BudgetRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("file_url") val fileUrl: String,
    val sha256: String,
)
