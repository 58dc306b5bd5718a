package com.TalraDor.appConfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.TalraDor.brandconfiguration.IDynamicBrandIngResourceRepo;

import java.util.UUID;

/**
 * The library's configuration. The brand's subclass registers itself as the instance when it is
 * created; the Application hands it the context.
 */
public abstract class AppConfigBase {

    public static boolean devMode = true;

    /** The one setting that points every server URL at another host (a stand-in server). */
    public static final String SERVER_URL_SETTING = "talrador.server.url";

    private static AppConfigBase instance;

    protected Context appContext;

    public boolean forceLogin = false;

    /** The page the browser opens instead of the default home page, when set. */
    public String specificHomePageUrl = null;

    protected AppConfigBase() {
        instance = this;
    }

    public static AppConfigBase getInstance() {
        return instance;
    }

    public void setAppContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String mobileServerUrl() {
        return System.getProperty(SERVER_URL_SETTING, "https://mobile.securevendor.example");
    }

    // ---- brand settings, overridden by the brand
    public abstract String getBrand();

    public abstract boolean isRooted();

    public abstract boolean isDeviceAdminManagerChecked();

    public abstract String defaultHomePageUrl();

    public abstract IDynamicBrandIngResourceRepo getBrandingResourceRepo();

    public String uniqueOhamaAppID() {
        return testOhamaAppID();
    }

    public boolean isDevModeTestMandatoryUpdate() {
        return false;
    }

    public String testOhamaAppID() {
        return "{YOUR-TEST-OHAMA-APP-ID}";
    }

    public boolean isEulaRequired() {
        return false;
    }

    public String helpPageUrl() {
        return defaultHomePageUrl();
    }

    public String homeBookmarkUrl() {
        return defaultHomePageUrl();
    }

    public boolean bookmarksMenuInfoItemRequired() {
        return false;
    }

    public boolean bookmarksMenuHomeItemRequired() {
        return false;
    }

    public String phishingCheckBrand() {
        return getBrand();
    }

    public boolean useMobileServerForPhishingCheck() {
        return true;
    }

    public boolean isDynamycBrandEnabled() {
        return false;
    }

    public String phishingPagesUrl() {
        return "";
    }

    public String membershipNumberSuffix() {
        return "";
    }

    public String getDynamicBrand() {
        return getBrand();
    }

    public String variant() {
        return "mobile";
    }

    public String appVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public int getAlertDialogTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /** Services count as selected while the device admin is active. */
    public boolean areServicesSelected() {
        return isDeviceAdminManagerChecked();
    }

    // ---- server URLs: each ends ready for appended parameters
    public String getConfigURL() {
        return mobileServerUrl() + "/get_config.php?";
    }

    public String updateCheckUrl() {
        return mobileServerUrl() + "/update";
    }

    public String updateHardwareIdURL() {
        return mobileServerUrl() + "/update_hwid.php?";
    }

    public String phishLockCheckServerURLPrefix() {
        return "https://phishlock.securevendor.example";
    }

    public String phishLockCheckURL() {
        return useMobileServerForPhishingCheck() ? mobileServerUrl() + "/check_url.php?"
                : phishLockCheckServerURLPrefix() + "/checkurl?";
    }

    // ---- device ids: the old (version 1) and the new (version 2) hardware id
    private SharedPreferences devicePrefs() {
        return appContext.getSharedPreferences("talrador_device", Context.MODE_PRIVATE);
    }

    private String storedId(String key) {
        String id = devicePrefs().getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            devicePrefs().edit().putString(key, id).apply();
        }
        return id;
    }

    public String getDeviceID() {
        return storedId("hwid_v1");
    }

    public String getNewDeviceId() {
        return storedId("hwid_v2");
    }

    /** The version of the hardware-id scheme this app uses. */
    public abstract int getHardwarIdVersion();

    public boolean isDeviceRootedIgnored() {
        return devicePrefs().getBoolean("rooted_ignored", false);
    }

    public void setDeviceRootedIgnored(boolean ignored) {
        devicePrefs().edit().putBoolean("rooted_ignored", ignored).apply();
    }
}
