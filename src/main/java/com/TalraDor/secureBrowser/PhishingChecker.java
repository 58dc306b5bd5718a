/*
 * Sends page URLs to a phishing-check server and passes its verdicts to
 * PhishingCheckResultInterface. checkPhishing builds the query from app configuration and starts
 * MyCheckPhishingUrlRunnable, which calls httpCheckPhishing on a new thread. The reply becomes an
 * HttpCheckPhishingResult, and handlePhishingResult runs on the UI thread through
 * MyRunOnUIRunnable when an activity was given, otherwise on the worker thread.
 * doPhishCheckWithURLCheck adds a skip rule based on a whitelist URL remembered in a static field
 * shared by all instances.
 */
package com.TalraDor.secureBrowser;

import android.app.Activity;
import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class PhishingChecker {
	
	PhishingCheckResultInterface resultInterface;
	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
	Context context;
	Activity activity;
	private final static String TAG = PhishingChecker.class.getSimpleName();
	
	public PhishingChecker(PhishingCheckResultInterface phishingCheckResultInterface, Context applicationContext, Activity main_activity) {
		this.resultInterface = phishingCheckResultInterface;
		this.context = applicationContext;
		this.activity = main_activity;
	}
	
	public void doPhishCheck( String URL, String samsungFlag) {
		checkPhishing(URL, samsungFlag);
	}

    /**
     * Static, so the last whitelist or "about:" URL recorded by any checker affects all of them.
     */
    private static String whiteListUrl;
    /**
     * Whitelist-page and "about:" URLs are stored and never checked. Any other page is checked
     * unless a URL is stored and the URL-encoded page address, placed after the whitelist query
     * prefix, equals the stored string exactly. With nothing stored, every other page is checked.
     */
    public void doPhishCheckWithURLCheck( String URL, String samsungFlag) {

        boolean isWhitelisted = true;

        if (!URL.startsWith("https://filter.vendor.example/whitelist") && !URL.startsWith("about:")) {
            // do url check
            if (whiteListUrl != null) {

                String encodedCurUrl = null;
                try {
                    encodedCurUrl = "https://filter.vendor.example/whitelist?url=" + URLEncoder.encode( URL, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
               isWhitelisted = encodedCurUrl.equals(whiteListUrl);
            }
            else
            {
                isWhitelisted = false;
            }
        }
        else {
            whiteListUrl = URL;
        }

        if (!isWhitelisted)
            checkPhishing(URL, samsungFlag);

    }
	
	private void checkPhishing(String URL, String samsungFlag) {
		debugTracing.SBLog(TAG, "checkPhishing: " + URL);
		String encodedNewURL;
		try
		{
            // URLs that already start with the check-server prefix are only logged, so requests to
            // the check server are not themselves sent for checking.
            if (!URL.startsWith(appConfig.phishLockCheckServerURLPrefix()))
            {
		    	encodedNewURL = URLEncoder.encode(URL, "UTF-8");
		    	// There are four query forms. The hwid parameter is added only when the mobile
		    	// server is used, and a non-empty samsungFlag is appended unencoded as a final
		    	// parameter.
		    	if (samsungFlag != null && !samsungFlag.isEmpty()) {
		    		if (appConfig.useMobileServerForPhishingCheck()) {
		    			URL = appConfig.phishLockCheckURL() + "url=" + encodedNewURL + "&hwid=" + appConfig.getNewDeviceId() + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant() + "&" + samsungFlag;
		    		}
		    		else {
		    			URL = appConfig.phishLockCheckURL() + "url=" + encodedNewURL + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant() + "&" + samsungFlag;
		    		}
		    	}
		    	else {
		    		if (appConfig.useMobileServerForPhishingCheck()) {
		    			URL = appConfig.phishLockCheckURL() + "url=" + encodedNewURL + "&hwid=" + appConfig.getNewDeviceId() + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant();
		    		}
		    		else {
		    			URL = appConfig.phishLockCheckURL() + "url=" + encodedNewURL + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant();
		    		}
		    	}
		    	
		    	// Appended to all four forms.
		    	URL += "&toplevel=yes";
                new Thread( new MyCheckPhishingUrlRunnable( URL)).start();
            }
            else {
            	debugTracing.SBLog( TAG, "URL prefix matched: " + appConfig.phishLockCheckServerURLPrefix());
            }
     	}
		catch (Exception ex){}				
	}
	
	/**
	 * A reply not starting with "error" (in any case) is split on single spaces. A first token of
	 * "1" marks phishing, with the third token as the alert URL; for example, "1 abc def" gives
	 * alertUrl "def". With fewer than three tokens, split[2] throws after isPhishingUrl is set,
	 * leaving alertUrl null and producing no callback.
	 */
	private void httpCheckPhishing(String sUrl) {
		HttpsURLConnection urlConnection = null;
		HttpCheckPhishingResult result = new HttpCheckPhishingResult(false, null);
		debugTracing.SBLog(TAG, "httpCheckPhishing " + sUrl);
		try
		{
			URL url = new URL(sUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String str = Utils.convertStreamToString(in);
			debugTracing.SBLog(TAG, "phishing result = " + str);
			if(!str.toLowerCase().startsWith("error")) {
				String[] split = str.split(" ");
				
				if(split[0].equals("1")) {
					result.isPhishingUrl = true;
					result.alertUrl = split[2]; 
				}
			} else {
				result.invalidLicense = true;
			}
		}
        catch(SSLHandshakeException ex) {
        	debugTracing.SBLog(TAG, "CheckPhishing:SSLHandshakeException: " + ex.getMessage());
        	// Same rule as registration: only the pinner's specific handshake message marks the
        	// certificate as invalid.
        	if (ex.getMessage().equals("TalraDorPinningCheck")) {
        		result.invalidCertificate = true;
        	}
        }
		catch (Exception ex){}	
		finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		debugTracing.SBLog(TAG, "phishing return result = " + result);
		
		// With an activity, the result is handled on its UI thread; without one, it is handled on
		// this worker thread.
		if (this.activity != null) {
			this.activity.runOnUiThread(new MyRunOnUIRunnable( result));
		}
		else {
			handlePhishingResult(result);	
		}
		
	}

	
	/**
	 * Only two outcomes reach the interface: an invalid certificate, or a phishing verdict that
	 * has an alert URL. Clean results and license errors make no callback.
	 */
	private void handlePhishingResult(HttpCheckPhishingResult result) {		
		if (result.invalidCertificate) {
			resultInterface.onPhishingCheckCertificateInvalid();
		}
		else if (result.isPhishingUrl)
		{
			if(result.alertUrl != null) {
				resultInterface.onPhishingCheckFailed(result.alertUrl);
			}
		}
		else if(!result.invalidLicense) {
			
		}			
	}
	
	/**
	 * The constructor sets both error flags to false; httpCheckPhishing sets them only on the
	 * matching failure.
	 */
	public class HttpCheckPhishingResult {
		public boolean isPhishingUrl;
		public String alertUrl;
		public boolean invalidCertificate;
		public boolean invalidLicense;
		
		public HttpCheckPhishingResult(boolean isPhishingUrl, String alertUrl) {
			this.isPhishingUrl = isPhishingUrl;
			this.alertUrl = alertUrl;
			this.invalidCertificate = false;
			this.invalidLicense = false;
		}
	}
	
	public class MyCheckPhishingUrlRunnable implements Runnable
	{
		private String url;

		public MyCheckPhishingUrlRunnable( String inUrl)
		{
			this.url = inUrl;
		}

		public void run()
		{
			httpCheckPhishing(this.url);
		}
	}
	
	class MyRunOnUIRunnable implements Runnable {

		HttpCheckPhishingResult result;
		
		public MyRunOnUIRunnable( HttpCheckPhishingResult res) {
			result = res;
		}
		
		@Override
		public void run() {
			handlePhishingResult(result);	
		}
		
	}

	
}
