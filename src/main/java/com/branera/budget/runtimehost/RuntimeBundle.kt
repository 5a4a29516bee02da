/*
 * Serializable bundle pairing a plan name with runtime manifests and a host version.
 */
package com.branera.budget.runtimehost

import com.branera.budget.BuildConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults shown, and hostVersion is stored under the key host_version.
 */
@Serializable
data class RuntimeBundle(
    @SerialName("host_version")
    val hostVersion: Int = BuildConfig.RUNTIME_HOST_VERSION,
    val plan: String = "free",
    val manifests: List<RuntimeManifest> = emptyList()
)
