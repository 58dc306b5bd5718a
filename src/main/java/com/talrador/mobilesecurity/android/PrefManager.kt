/*
 * Typed properties over one private preference file. Each getter reads the file and each setter
 * writes it asynchronously with apply, so instances hold no state of their own and stay consistent
 * with each other. getInstance builds a new wrapper on every call.
 */
package com.talrador.mobilesecurity.android

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings. Every instance reads and writes the same preference file.
 */
class PrefManager private constructor(context: Context) {

    val sharedPreferences: SharedPreferences? = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun string(key: String): String? = sharedPreferences?.getString(key, null)
    private fun put(key: String, value: String?) { sharedPreferences?.edit()?.putString(key, value)?.apply() }
    /**
     * Missing keys give the default, false unless stated, and so does a null preference object.
     */
    private fun flag(key: String, default: Boolean = false) = sharedPreferences?.getBoolean(key, default) ?: default
    private fun putFlag(key: String, value: Boolean) { sharedPreferences?.edit()?.putBoolean(key, value)?.apply() }

    /**
     * Unset reads as "" rather than null.
     */
    var notificationType: String
        get() = string("notificationType") ?: ""
        set(value) = put("notificationType", value)

    var dynamicBrandId: String
        get() = string("dynamicBrandId") ?: ""
        set(value) = put("dynamicBrandId", value)

    /**
     * Setting null goes through putString, which removes the key, so the getter returns null
     * again.
     */
    var memberId: String?
        get() = string("memberId")
        set(value) = put("memberId", value)

    var localMemberId: String?
        get() = string("localMemberId")
        set(value) = put("localMemberId", value)

    var showLogout: Boolean
        get() = flag("showLogout")
        set(value) = putFlag("showLogout", value)

    /** Stored under "Setting34": the dashboard's bell listens for that key. */
    var dmsNotificationCount: Int
        get() = sharedPreferences?.getInt("Setting34", 0) ?: 0
        set(value) {
            sharedPreferences?.edit()?.putInt("Setting34", value)?.apply()
        }

    var mobileCertOk: Boolean
        get() = flag("mobileCertOk")
        set(value) = putFlag("mobileCertOk", value)

    var certificateFailureIgnored: Boolean
        get() = flag("certificateFailureIgnored")
        set(value) = putFlag("certificateFailureIgnored", value)

    /**
     * Unlike the other flags, this one defaults to true when never set.
     */
    var screenShotProtectionEnabled: Boolean
        get() = flag("screenShotProtectionEnabled", true)
        set(value) = putFlag("screenShotProtectionEnabled", value)

    var acUrl: String?
        get() = string("acUrl")
        set(value) = put("acUrl", value)

    var acUserAgent: String?
        get() = string("acUserAgent")
        set(value) = put("acUserAgent", value)

    /**
     * Both a null and an empty member id count as not registered.
     */
    val isRegistered: Boolean
        get() = !memberId.isNullOrEmpty()

    /**
     * One key per host name, so a later phrase for the same host overwrites the earlier one.
     */
    fun savePassPhrase(hostName: String, passPhrase: String) = put("passPhrase_$hostName", passPhrase)

    /** Clears every stored setting: the app is back to its first start. */
    fun reset() {
        // This also removes memberId, so isRegistered turns false.
        sharedPreferences?.edit()?.clear()?.apply()
    }

    companion object {
        private const val PREF_NAME = "mobilesecurity_prefs"

        @JvmStatic
        fun getInstance(context: Context): PrefManager = PrefManager(context.applicationContext ?: context)
    }
}
