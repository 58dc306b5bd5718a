package com.talrador.mobilesecurity.config

import android.content.Context

/**
 * Per-brand build settings. AppConfig reads most of them through getters, so these constants are
 * the single place to change a brand's behaviour.
 */
class ConfigValues {

    companion object {

        /**
         * Debug switch, off in this brand.
         */
        const val DEBUG_SHOW_UNENCRYPTED_TEXT = false

        const val DEBUG_SHOW_SCRAMBLED_TEXT = false

        const val USE_IMEI = true

        /**
         * No dynamic IME branding in this brand
         */
        fun setIMEDynamicBrand(context: Context, brand: String){}

        /**
         * Brand identifier
         */
        const val BRAND_ID = "aol"

        /**
         * Privacy policy link
         */
        const val PRIVACY_POLICY_URL = "https://www.iubenda.com/privacy-policy/87863805"

        /**
         * Enables dynamic branding
         */
        const val DYNAMIC_BRAND_ENABLED = false

        /**
         * Enables the dashboard
         */
        const val DASHBOARD_ENABLED = true

        /**
         * Setup class used in combination with IME. Null in this brand.
         */
        val IME_SETUP_CLASS: Void? =  null

        /**
         * wipe service
         */
        const val WIPE_SERVICE_REQUIRED = false

        /**
         * PhishLock service
         */
        const val PHISHLOCK_SERVICE_REQUIRED = false

        /**
         * lock service
         */
        const val LOCK_SERVICE_REQUIRED = false

        /**
         * URL of the phishing pages
         */
        const val PHISHING_PAGE_URL = "http://dms.securevendor.example/pages/phishing.html"

        /**
         * Show an alert when root is detected
         */
        const val ROOT_DETECTION_ALERT_NEEDED = false

        /**
         * When true, has access to DeviceAdmin.
         */
        const val HAS_DEVICE_ADMIN = false

        /**
         * Storing Intro Viewed Flag in Shared Preferences
         */
        const val INTRO_STORED_IN_PREF = false

        /**
         * Show the intro
         */
        const val INTRO_NEEDED = false

        /**
         * Footer logo clickable
         */
        const val FOOTER_LOGO_CLICKABLE = true

        /**
         * Membership NUmber Suffix
         */
        const val MEMBERSHIP_SUFFIX = ".0"

        /**
         * Show Membership IDs UI
         */
        const val SHOW_MEMBERSHIP_ID = true

        /**
         * Show membership info
         */
        const val SHOW_MEMBERSHIP_INFO = false

        /**
         * Show EULA Screen
         */
        const val EULA_REQUIRED = false

        /**
         * Show DMS Notification
         */
        const val SHOW_DMS_NOTIFICATION = false

        /**
         * Show Header in ApPInfo Screen
         */
        const val SHOW_HEADER_IN_APPINFO_SCREEN = false

        /**
         * Show Footer in ApPInfo Screen
         */
        const val SHOW_FOOTER_IN_APPINFO_SCREEN = false

        /**
         * Show Home button in bookmarks menu
         */
        const val BOOMKARKS_MENU_HOME_ITEM_REQUIRED = false

        /**
         * Show Info button in bookmarks menu
         */
        const val BOOMKARKS_MENU_INFO_ITEM_REQUIRED = false

        /**
         * Show Icons in the bookmarks menu
         */
        const val BOOKMARKS_MENU_SHOW_ICONS = false

        /**
         * Login screen style
         */
        const val LOGIN_STYLE = 8
        const val PARENTAL_CONTROL_REQUIRED = false
        /**
         * Copied into AppConfig.prefillDeviceName when the instance is created.
         */
        const val PREFILL_DEVICE_NAME = false
        const val SHOW_REGISTRATION_FAILURE_GENERIC_ADVANCED_MESSAGE = true
        /**
         * Returned by AppConfig.uniqueOhamaAppID only while devModeTestMandatoryUpdate is true.
         */
        const val UNIQUE_OHAMA_APPID = "{YOUR-OHAMA-APP-ID}"
        /**
         * When true, AppConfig.phishLockCheckURL uses the mobile server's check_url.php instead of
         * the phishlock host.
         */
        const val USE_MOBILE_SERVER_FOR_PHISHING_CHECK = true
    }
}
