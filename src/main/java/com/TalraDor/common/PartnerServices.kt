package com.TalraDor.common

import android.net.Uri
import com.TalraDor.appConfiguration.AppConfigBase

/**
 * Builds the data-monitoring partner page's URL from the device's config.
 */
class PartnerServices {

    /** The config's "dms_url" (else the server's partner page) with the member's values. */
    fun dataMonitoringURLFromConfig(config: Map<String, String?>): String {
        val base = config["dms_url"]?.takeIf { it.isNotEmpty() } ?: (AppConfigBase.mobileServerUrl() + "/partner/dms")
        val builder = Uri.parse(base).buildUpon()
        for (key in listOf("member_id", "first_name")) {
            config[key]?.takeIf { it.isNotEmpty() }?.let { builder.appendQueryParameter(key, it) }
        }
        AppConfigBase.getInstance()?.let { builder.appendQueryParameter("brand", it.brand) }
        return builder.build().toString()
    }
}
