/*
 * MobileSecurityAppConfig is a lazily created singleton that supplies app-specific answers to
 * AppConfigBase. Most methods return fixed values, and the browser URLs come from string resources
 * in appContext. Other answers probe the device: the root check is delegated to MSRootCheckHelper,
 * the device-admin state comes from DevicePolicyManager, and phishcheckServiceRequired asks the
 * package manager whether a particular browser activity resolves.
 */
package com.talrador.mobilesecurity.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.brandconfiguration.IDynamicBrandIngResourceRepo;
import com.TalraDor.securebrowserlibv2.BrowserAC;
import com.talrador.mobilesecurity.R;
import com.talrador.mobilesecurity.core.MSRootCheckHelper;
import com.talrador.mobilesecurity.mdm.DeviceAdminManager;

import java.util.List;

public class MobileSecurityAppConfig extends AppConfigBase {

    /**
     * devMode is forced to false only when the instance is first created.
     */
    public static MobileSecurityAppConfig getInstance() {
        if (instance == null) {
            instance = new MobileSecurityAppConfig();
            AppConfigBase.devMode = false;
        }
        return instance;
    }

    private static MobileSecurityAppConfig instance;

    @Override
    public String uniqueOhamaAppID() {
        // In dev-mode mandatory-update testing, the test ID replaces the fixed one.
        if (isDevModeTestMandatoryUpdate()) {
            return testOhamaAppID();
        }
        return "{00000000-0000-0000-0000-000000000000}";

    }

    @Override
    public String defaultHomePageUrl() {
        // The home page, help page and home bookmark all resolve to the same string resource.
        return appContext.getString(R.string._DefaultBrowserUrl_);
    }

    @Override
    public boolean isEulaRequired() {
        return false;
    }

    @Override
    public String helpPageUrl() {
        return appContext.getString(R.string._DefaultBrowserUrl_);
    }

    @Override
    public String homeBookmarkUrl() {
        return appContext.getString(R.string._DefaultBrowserUrl_);
    }

    @Override
    public boolean bookmarksMenuInfoItemRequired() {
        return false;
    }

    @Override
    public boolean bookmarksMenuHomeItemRequired() {
        return false;
    }

    @Override
    public IDynamicBrandIngResourceRepo getBrandingResourceRepo() {
        return new GGABrandingResourceRepo(appContext);
    }

    @Override
    public String phishingCheckBrand() {
        return "aol";
    }

    @Override
    public boolean useMobileServerForPhishingCheck() {
        return true;
    }

    @Override
    public String getBrand() {
        return "aol";
    }

    @Override
    public boolean isDynamycBrandEnabled() {
        return false;
    }

    public boolean phishcheckServiceRequired() {
        Intent mainIntent = new Intent(appContext, BrowserAC.class);
        // setComponent replaces the BrowserAC target set by the constructor, so the check only
        // asks whether that browser activity exists.
        mainIntent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        return isCallable(mainIntent);
    }

    private boolean isCallable(Intent intent) {
        // This returns true when at least one default-category activity matches, and false when
        // the list is empty.
        List<ResolveInfo> list = appContext.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    @Override
    public String phishingPagesUrl() {
        return "http://phishing.example/pages/phishing.html";
    }

    @Override
    public String membershipNumberSuffix() {
        return ".0";
    }

    @Override
    public boolean isRooted() {
        // The result comes from MSRootCheckHelper on each call, and nothing is cached.
        return MSRootCheckHelper.isDeviceTampered(appContext);
    }

    @Override
    public int getHardwarIdVersion() {
        return AppConfig.CURRENT_HWID_VERSION;
    }

    @Override
    public boolean isDeviceAdminManagerChecked() {
        // The result is true only while DeviceAdminManager is an active device administrator.
        DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mComponent = new ComponentName(appContext, DeviceAdminManager.class);
        return  mDPM.isAdminActive(mComponent);
    }

}
