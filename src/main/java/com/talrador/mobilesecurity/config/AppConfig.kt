/*
 * Holds the app's single, process-wide configuration object: brand flags, server endpoints,
 * intervals and development switches. Most read-only properties are getters that re-read
 * ConfigValues or AppConfigBase on every access. The var fields are mutable state: any holder of
 * the instance can change them, and every other reader then sees the change. Endpoint URLs are
 * built from mobileServerUrl, so they follow its value at call time. Callers obtain the object
 * through getInstance, which creates it on first use.
 */
package com.talrador.mobilesecurity.config

import android.content.Context
import android.os.Build
import com.TalraDor.brandconfiguration.IDynamicBrandIngResourceRepo
import com.talrador.mobilesecurity.ui.SecureBrowserAC
import java.util.HashMap

class AppConfig
/**
 * default constructor - having a private constructor prevents external class instantiation
 */
private constructor() {

    // Builds a new GGABrandingResourceRepo on each call when dynamycBrandEnabled is true and
    // otherwise returns null, so callers must handle null; with DYNAMIC_BRAND_ENABLED false in
    // ConfigValues, this returns null.
    fun getDynamicBrandingResourceRepo(context: Context): IDynamicBrandIngResourceRepo?{
        return if (dynamycBrandEnabled) GGABrandingResourceRepo(context) else null
    }

    // Returns a newly built map on every call, so a caller may add its own request parameters
    // without affecting other callers; phone_version is the SDK level as a decimal string, for
    // example API level 33 gives "33".
    fun getCommonServerParameters():HashMap<String, String>{
        val map = hashMapOf<String, String>()
        map["phone_os"] = "ANDROID"
        map["phone_version"] = Build.VERSION.SDK_INT.toString()
        map["brand"] = brand

        return map
    }

    // Code holding the singleton may swap this class at run time, and every later reader gets the
    // new one.
    var secureBrowserClass = SecureBrowserAC::class.java
    var parentalControlRequired = false
    var registrationFailureGeneric2Advanced = true

    val dashBoardEnabled: Boolean
        get() = true

    val brand: String
        get() = ConfigValues.BRAND_ID

    val phishingCheckBrand: String
        get() = ConfigValues.BRAND_ID

    val variant: String
        get() = "mobile"

    val footerLogoClickable: Boolean
        get() = ConfigValues.FOOTER_LOGO_CLICKABLE

    val showMemberShipId: Boolean
        get() = ConfigValues.SHOW_MEMBERSHIP_ID

    val introNeeded: Boolean
        get() = ConfigValues.INTRO_NEEDED

    val eulaRequired: Boolean
        get() = ConfigValues.EULA_REQUIRED

    val showDMSNotification: Boolean
        get() = ConfigValues.SHOW_DMS_NOTIFICATION

    val membershipNumberSuffix: String
        get() = ConfigValues.MEMBERSHIP_SUFFIX

    var phishingPagesItemRequired: Boolean = false

    val phishingPagesUrl: String
        get() = ConfigValues.PHISHING_PAGE_URL

    val rootDetectionAlertNeeded: Boolean
        get() = ConfigValues.ROOT_DETECTION_ALERT_NEEDED

    // Unlike the neighbouring getters, this value and prefillDeviceName are copied once, when the
    // singleton is built.
    val hasDeviceAdmin: Boolean = ConfigValues.HAS_DEVICE_ADMIN

    val bookmarksMenuHomeItemRequired: Boolean
        get() = ConfigValues.BOOMKARKS_MENU_HOME_ITEM_REQUIRED

    val bookmarksMenuInfoItemRequired: Boolean
        get() = ConfigValues.BOOMKARKS_MENU_INFO_ITEM_REQUIRED

    val bookmarksMenuShowIcons: Boolean
        get() = ConfigValues.BOOKMARKS_MENU_SHOW_ICONS

    val showAppInfoScreenHeader: Boolean
        get() = ConfigValues.SHOW_HEADER_IN_APPINFO_SCREEN

    val showAppInfoScreenFooter: Boolean
        get() = ConfigValues.SHOW_FOOTER_IN_APPINFO_SCREEN

    val phishLockCheckServerURLPrefix: String
        get() = "https://phishlock.securevendor.example"

    val mobileServerUsedForPhishingCheck: Boolean
        get() = ConfigValues.USE_MOBILE_SERVER_FOR_PHISHING_CHECK

    // Chooses the endpoint on each read from mobileServerUsedForPhishingCheck; both choices end in
    // "?", so callers append the query string directly.
    val phishLockCheckURL: String
        get() = if (mobileServerUsedForPhishingCheck) {
            "https://mobile.securevendor.example/check_url.php?"
        } else {
            "https://phishlock.securevendor.example/checkurl?"
        }

    val deveModeEnabled: Boolean = false

    /**
     * if true - simulates a certificate failure during registration
     */
    var certificateFailureSimulated = false

    val prefillDeviceName = ConfigValues.PREFILL_DEVICE_NAME

    /**
     * if true, skips the login activity
     */
    var loginSkipped: Boolean = false

    /**
     * if true, always assumes device is rooted
     */
    var deviceRootSimulated = false

    /**
     * if true, skips rootDetection
     */
    var rootDetectionSkipped = false

    /**
     * if true, simulates a mandatory update
     */
    var mandatoryUpdateSimulated = false

    /**
     * used to test mandatory update - when true, the unique app id is used instead of the test one
     */
    var devModeTestMandatoryUpdate: Boolean = false

    // testOhamaAppID is read only when this getter runs, after construction has finished, so
    // declaring it further down does not matter.
    val uniqueOhamaAppID: String
        get() = if (devModeTestMandatoryUpdate) {
            ConfigValues.UNIQUE_OHAMA_APPID
        }else{
            testOhamaAppID
        }

    private val testOhamaAppID = "{YOUR-TEST-OHAMA-APP-ID}"

    // Unlike the .php endpoints below, this path does not end in "?".
    val updateCheckUrl: String
        get() = "$mobileServerUrl/update"

    // Re-read from AppConfigBase on every access; each URL property here concatenates a path onto
    // it and so follows its current value.
    val mobileServerUrl: String
        get() = com.TalraDor.appConfiguration.AppConfigBase.mobileServerUrl()

    val checkLicenseURL: String
        get() = mobileServerUrl + "/check_license.php?"

    val registrationURL: String
        get() = mobileServerUrl + "/register.php?"

    val getConfigURL: String
        get() = mobileServerUrl + "/get_config.php?"

    val setConfigURL: String
        get() = mobileServerUrl + "/set_config.php?"

    val servicesRequired: Boolean
        get() = false

    // 60 * 60 * 24 = 86400 seconds.
    val updateCheckIntervalSecs: Int
        get() = 60 * 60 * 24 // once per day

    // 60 * 10 = 600 seconds.
    val registrationCheckIntervalSecsBrowserResume: Int
        get() = 60 * 10 //every 10 minutes

    val dynamycBrandEnabled: Boolean
        get() = ConfigValues.DYNAMIC_BRAND_ENABLED

    companion object {
        private var mInstance: AppConfig? = null
        const val CURRENT_HWID_VERSION = 2
        const val PREVIOUS_HWID_VERSION = 1

        @JvmStatic
        fun getInstance(): AppConfig {
                // The first call creates the instance and every later call returns that same
                // object, so the mutable fields act as shared state.
                if (mInstance == null) {
                    mInstance = AppConfig()
                }
                return mInstance as AppConfig
        }
    }
}
