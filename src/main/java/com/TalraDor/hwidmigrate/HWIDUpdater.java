/*
 * Reports a change of device identifier to a server. updateHWID builds a query from the app
 * configuration with the old and new IDs and their versions, then starts an HWIDUpdateTask on a
 * new thread. The task fetches that URL over HTTPS through the pinned socket factory and
 * lower-cases the body. It calls the listener's success callback unless the request threw or the
 * body contains "error", so the listener is called on the background thread rather than the
 * caller's.
 */
package com.TalraDor.hwidmigrate;

import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.CertificatePinner;
import com.TalraDor.common.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HWIDUpdater {

    private final static String TAG = HWIDUpdater.class.getSimpleName();

    private Context mContext;
    private HWIDUpdateListener mUpdateListener;
    private AppConfigBase mAppConfig;
    private DebugTracing debugTracing = DebugTracing.getInstance();

    public HWIDUpdater(Context context, HWIDUpdateListener listener)
    {
        mContext = context;
        mUpdateListener = listener;
        mAppConfig = AppConfigBase.getInstance();
    }


    public void updateHWID() {

        // The old-version value is empty when the stored version is 1 and "1" otherwise, and the
        // new version is always 2. The base from updateHardwareIdURL is joined straight to
        // "hwid_old=", so it must supply any "?" or "&" itself. Values are appended without URL
        // encoding.
        String httpString =
            mAppConfig.updateHardwareIdURL() +
            "hwid_old=" + mAppConfig.getDeviceID() +
            "&hwid_new=" + mAppConfig.getNewDeviceId() +
            "&hwid_old_version=" +
            ((mAppConfig.getHardwarIdVersion() == 1) ? ("") : (Integer.toString(1))) +
            "&hwid_new_version=" + 2 +
            "&phone_os=ANDROID" +
            "&brand=" + mAppConfig.getDynamicBrand();

        HWIDUpdateTask task = new HWIDUpdateTask(httpString, new CertificatePinner(mContext, "mobileCert"));
        // The call returns at once, and each call starts its own request and thread.
        new Thread(task).start();

    }

    /**
     * An inner, non-static class, so it can use the outer updater's debugTracing and
     * mUpdateListener.
     */
    class HWIDUpdateTask implements Runnable {

        private String mUrl;
        CertificatePinner mCertificatePinner;


        HWIDUpdateTask(String url, CertificatePinner certificatePinner) {
            this.mUrl = url;
            this.mCertificatePinner = certificatePinner;
        }

        public void run() {

            // Stays null when building the URL, connecting or reading throws, which leads to the
            // failure callback.
            String result = null;

            try {
                debugTracing.SBLog(TAG,"httpUpdateHWID request = " + mUrl);
                URL url = new URL(mUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                // Set before getInputStream, because that call opens the connection and performs
                // the handshake.
                urlConnection.setSSLSocketFactory(mCertificatePinner.sslSocketFactory);

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                result = Utils.convertStreamToString(in).toLowerCase();
                debugTracing.SBLog(TAG,"httpUpdateHWID result = " + result);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // result is lower-cased, so compare against the lower-case marker
            if (result != null && !result.contains("error"))
                mUpdateListener.onHWIDMigrationSuccess();
            else
                mUpdateListener.onHWIDMigrationFail();

        }
    }


}
