/*
 * Fetches the device configuration from the config server on a background thread and hands it to a
 * ServerConfigCheckResultInterface. It works like ServerConfigChecker but sends
 * appConfig.getDeviceID() as hwid. getConfigFromServer records the caller's URL and starts a
 * thread running HttpGetConfig. HttpGetConfig reads the pinned HTTPS reply, splits it on ";" and
 * "=", and fills an HttpGetConfigResult. handleConfigCheckResult then delivers that result, on the
 * Activity's UI thread when one was supplied and otherwise on the worker thread.
 */
package com.TalraDor.common;

import android.app.Activity;
import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class ServerConfigCheckerWithIMEI
{
	ServerConfigCheckResultInterface resultInterface = null;
	Context context;
	Activity activity;

	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
	private static final String TAG = ServerConfigCheckerWithIMEI.class.getSimpleName();
	
	/**
	 * Set by each getConfigFromServer call and read when the result is delivered. Overlapping
	 * calls therefore report the most recently passed URL.
	 */
	String originalUrl = null;
	
	public ServerConfigCheckerWithIMEI(ServerConfigCheckResultInterface resultInterface, Context callingActivityContext, Activity callingActivity)
	{
		this.resultInterface = resultInterface;
		this.context = callingActivityContext;
		this.activity = callingActivity;
	}
	
	public void getConfigFromServer(String urlForResults)
	{
		
		try
		{
			// getConfigURL must already end so that "hwid=" can be appended directly, for example
			// with "?".
			String url = appConfig.getConfigURL() + "hwid=" + appConfig.getDeviceID() + "&brand=" + appConfig.getBrand();
			
			// Assigned before thread.start(), which guarantees the worker thread sees it.
			originalUrl = urlForResults;
			Thread thread = new Thread(new MyCheckServerConfigControlRunnable(url));
			thread.start();
		}
		catch (Exception e)
		{
			
		}
	}
	
	public class MyCheckServerConfigControlRunnable implements Runnable
	{
		private String url = "";
		
	    public MyCheckServerConfigControlRunnable(String urlToCall)
	    {
	    	this.url = urlToCall;
	     }
		
	    public void run()
	    {
	    	HttpGetConfig(url);
	    }
	}

	/**
	 * invalidCertificate wins over every parsed field; only one of the two callbacks is made per
	 * request.
	 */
	private void handleConfigCheckResult(HttpGetConfigResult result)
	{
		if (result.invalidCertificate)
		{
			resultInterface.onServerConfigCheckCertificateInvalid ();
		}
		else
		{
			resultInterface.onServerConfigResult(result.parentalControl, result.first_name, originalUrl, result.lock, result.wipe, result.password, result.allItems);
		}
	}
	
	/**
	 * Result of one request. A request that fails before parsing reports null text fields, false
	 * lock and wipe, and an empty allItems.
	 */
	private class HttpGetConfigResult
	{
		public boolean invalidCertificate;
		public String parentalControl;
		public String first_name;
		public boolean lock;
		public boolean wipe;
		public String password;
		public Map<String,String> allItems;
		
		public HttpGetConfigResult(String parentalControl, String password)
		{
			this.parentalControl = parentalControl;
			this.invalidCertificate = false;
			this.first_name = null;
			this.lock = false;
			this.wipe = false;
			this.password = password;
			allItems = new HashMap<String,String>();
		}
		
	}
	
	/**
	 * Runs off the UI thread. Exceptions other than the pinning handshake failure are dropped, and
	 * whatever was parsed up to that point is still delivered as a normal result.
	 */
	private void HttpGetConfig (String url)
	{
		HttpsURLConnection connection = null;
		HttpGetConfigResult result = new HttpGetConfigResult(null, null);
		try
		{
			debugTracing.SBLog(TAG, "HttpGetConfig request = " + url);
        	URL serverURL = new URL (url);
        	// The socket factory from the "mobileCert" pinner replaces the default, so the server
        	// certificate is checked against the pinned one.
        	CertificatePinner certificatePinner = new CertificatePinner(context, "mobileCert");
			connection = (HttpsURLConnection) serverURL.openConnection();
			connection.setSSLSocketFactory(certificatePinner.sslSocketFactory);
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
			String configResult = Utils.convertStreamToString(inputStream);
			// the response carries the password, so its content is not logged
			debugTracing.SBLog(TAG, "HttpGetConfig response received");
			// Example: "excategory=a b;first_name=X;wipe=1" yields allItems {excategory:"a b",
			// first_name:"X", wipe:"1"}, parentalControl "excategory=ab" and first_name "X".
			String[] lines = configResult.split(";");
			String line;
			for (int index = 0; index < lines.length; index++)
			{
				line = lines[index];
				// Entries that split into anything other than two parts, such as a name only or a
				// value containing "=", are stored with a null value; a repeated name keeps the
				// last one.
				String[] nameValuePair = line.split("=");
				if (nameValuePair.length == 2)
					result.allItems.put(nameValuePair[0], nameValuePair[1]);
				else
					result.allItems.put(nameValuePair[0], null);  // entry sent with a name only

				// The stored parentalControl is the whole entry including its name, with spaces
				// stripped.
				if (line.startsWith("excategory"))
				{
					line = line.replace(" ", "");
					result.parentalControl = line;
				}
				if (line.startsWith("first_name"))
				{
					line = line.replace("first_name=", "");
					result.first_name = line;
				}
			}
			
			// Matched anywhere in the raw reply rather than through allItems, so "lock=1" inside a
			// longer entry such as "lock=15" also counts.
			if (configResult.contains("lock=1"))
				result.lock = true;

			if (configResult.contains("wipe=1"))
				result.wipe = true;

			// 9 skips "password=". parseInt only gates the value: "password=12ab;x=1" stores
			// "12ab", while a non-digit start or an int overflow leaves password null.
			int index = configResult.indexOf("password=");
			if (index != -1)
			{
				index = index + 9;
				int passwordNum = -1;
				try
				{
					String passwordSubString = configResult.substring(index);
					String[] passwordsplit = passwordSubString.split("[^0-9]");
					passwordNum = Integer.parseInt(passwordsplit[0]);
			    }
	            catch (Exception e) 
	            { 
	            }
	            
	            if (passwordNum != -1)
	            {
	            	try
	            	{
	                	// Takes the value up to the next entry: "password=1234;x=1" gives "1234".
	                	result.password = configResult.substring(index).split(";")[0];
					}
					catch (Exception e)
					{
					
					}
				}
			}
    	}
		catch (SSLHandshakeException ex)
		{
			debugTracing.SBLog(TAG, "HttpGetConfig:SSLHandshakeException: " + ex.getMessage());
			// Only this exact message marks the certificate invalid; any other handshake failure
			// is reported as an ordinary result.
			if (ex.getMessage().equals("TalraDorPinningCheck"))
				result.invalidCertificate = true;
		}
    	catch (Exception e)
    	{
    	}
    	finally
    	{	
    	    // Still null if the failure came before openConnection, for example on a malformed
    	    // URL.
    	    if (connection != null) 
    	    {
    	    	debugTracing.SBLog(TAG, "HttpGetConfig Url Connection disconnected");
    	    	connection.disconnect(); 
    	    }
    	}
    	
    	// Posts delivery to the Activity's UI thread when there is one; otherwise the callback
    	// runs on this worker thread.
    	if (activity != null)
    	{
    		activity.runOnUiThread(new MyRunOnUIRunnable(result));
    	}
    	else
    	{
    		handleConfigCheckResult(result);
    	}
	}
	
	
	
	/**
	 * Carries the worker thread's result into runOnUiThread.
	 */
	class MyRunOnUIRunnable implements Runnable
	{
		HttpGetConfigResult result;
		
		public MyRunOnUIRunnable(HttpGetConfigResult result)
		{
			this.result = result;
		}
	    public void run()
	    {
			handleConfigCheckResult(result);
	    }
	}

	
}
