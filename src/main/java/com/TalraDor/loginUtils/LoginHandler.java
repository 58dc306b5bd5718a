/*
 * Registers the device with a server and maps the reply onto LoginHandlerInterface callbacks.
 * doRegister runs httpRegister on an AsyncTask, which returns an HttpResult parsed from a reply
 * starting with "ok" or "error <code>", optionally followed by XML. On the UI thread,
 * onPostExecute chooses one outcome: certificate failure, a plain error code, a too-many-devices
 * failure when the XML lists registered phones, or completion. Parsed phones collect in the static
 * registeredDevices set, which each new LoginHandler replaces, so its contents belong to the most
 * recently created handler.
 */
package com.TalraDor.loginUtils;

import android.app.Activity;
import android.os.AsyncTask;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.CertificatePinner;
import com.TalraDor.common.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginHandler {
	
	DebugTracing debugTracing = DebugTracing.getInstance();

	private final static String TAG = LoginHandler.class.getSimpleName();
	
	Activity activity;
	LoginHandlerInterface loginHandlerInterface;
	
	/**
	 * Public and static, shared by all instances. It is replaced in each constructor and filled by
	 * parseRegisterXML.
	 */
	public static Collection<Map<String, String>> registeredDevices;
	/**
	 * Created only once and kept across handlers; nothing in this class puts entries into it.
	 */
	public static Map<String, String> deviceToReplace;

	AppConfigBase appConfig = AppConfigBase.getInstance();
	private int failCount;
	
	 /**
     * LoginHandler Constructor
     */
    public LoginHandler(Activity activity, LoginHandlerInterface loginHandlerInterface)
    {
    	this.failCount = 0;
    	
    	// A fresh set per handler, so devices from an earlier registration do not carry over.
    	registeredDevices = new HashSet<Map<String,String>>();
    	if (deviceToReplace == null) {
    	    deviceToReplace = new HashMap<String,String>();
        }
    	this.activity = activity;
    	this.loginHandlerInterface = loginHandlerInterface;
    }
	
	public void doRegister(String url) {
		new httpRegisterBackgroundTask().execute(url);
	}
	
	/**
	 * The constructor leaves invalidCertificate false. httpRegister starts from (false, 0, null),
	 * which is what any unhandled failure returns.
	 */
	private class HttpResult {
		public boolean success;
		public int errorCode;
		public String xmlString;
		public boolean invalidCertificate;
		
		public HttpResult(boolean success, int errorCode, String xmlString) {
			this.success = success;
			this.errorCode = errorCode;
			this.xmlString = xmlString;
			this.invalidCertificate = false;
		}
	}
	
	/**
	 * Example: the lower-cased body "error 12: <registered>…" splits on ":" to "error 12". The
	 * scanner reads "error" and then 12, and xmlString becomes the text from the first "<". A body
	 * whose first token is "ok" marks success. Any other first token leaves the default failure
	 * with code 0.
	 */
	private HttpResult httpRegister(String sUrl) {
		HttpsURLConnection urlConnection = null;
		HttpResult result = new HttpResult(false, 0, null);

		debugTracing.SBLog(TAG,"httpRegister request url  = " + sUrl);
		try {
			URL url = new URL(sUrl);
			CertificatePinner certificatePinner = new CertificatePinner(this.activity, "mobileCert");
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(certificatePinner.sslSocketFactory);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Lower-casing makes the keyword test case-insensitive, but it also lower-cases the
            // XML, so later tag and attribute lookups see lower-case text.
            String message = Utils.convertStreamToString(in).toLowerCase();

            debugTracing.SBLog(TAG,"httpRegister result = " + message);

            Scanner s = new Scanner(message.split(":")[0]);
            String msg = s.next();
            if(msg.equals("error")){
            	result.success = false;
            	// If no integer follows "error", nextInt throws and the generic catch returns the
            	// result with code 0 and no XML.
            	result.errorCode = s.nextInt();
            	result.xmlString = null;

            	// Everything from the first "<" onward is kept, including text past the first
            	// colon.
            	int registeredIndex = message.indexOf("<");
            	if (registeredIndex != -1)
            	{
            		result.xmlString = message.substring(registeredIndex);	
            	}

            }
            else if(msg.equals("ok")){
            	result.success = true;
            	result.errorCode = 0;
            	result.xmlString = null;
            }

            s.close();
        }
        catch(SSLHandshakeException ex) {
        	debugTracing.SBLog(TAG, "httpRegister:SSLHandshakeException: " + ex.getMessage());
        	// Only a handshake rejected with the pinner's specific message is flagged as a
        	// certificate failure. Other handshake errors return the default failure.
        	if (ex.getMessage().equals("TalraDorPinningCheck")) {
        		result.invalidCertificate = true;
        	}
        }
		catch(Exception ex ) {
			
		}
		finally {
			// Runs on every path, including after exceptions, so the connection is always released
			// once it has been opened.
			if(urlConnection != null) {
				debugTracing.SBLog(TAG, "httpRegister Url Connection disconnected");
				urlConnection.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Makes exactly one callback. Code 34 is used when either registered tag is missing. Otherwise
	 * the parser makes the final callback.
	 */
	private void loginAttemptFailCheckLicenseList(int errorCode, String xmlString) {
		boolean registeredDevicesAvaliable = false;
		int sIndex = xmlString.indexOf("<registered>");
		int eIndex = xmlString.indexOf("</registered>");
		if (sIndex != -1 && eIndex != -1) {
			registeredDevicesAvaliable = true;
			
			// 13 is the length of "</registered>", so the closing tag is included; for example,
			// sIndex 10 and eIndex 50 give substring(10, 63).
			xmlString = xmlString.substring(sIndex,eIndex+13);
			parseRegisterXML(xmlString);
		}
		
		if (!registeredDevicesAvaliable) {
			loginHandlerInterface.onRegistrationAttemptFailed(34);
		}
		
	}
	
	/**
	 * The attributes of each phone start tag are held until its end tag. A device is recorded only
	 * if a label attribute and some text inside that phone were both seen.
	 */
	private void parseRegisterXML(String xmlString) {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput( new StringReader(xmlString));
            
            
            int eventType = xmlPullParser.getEventType();
            String label = null;
        	String internalID = null;
        	String platform = null;
        	String version = null;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch(eventType)
                {
                    case XmlPullParser.TEXT:
                        // Every text event overwrites the value, including whitespace between
                        // nested tags, so the stored ID is the last text seen before the closing
                        // phone tag.
                        internalID = xmlPullParser.getText();
                        break;
                        
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("phone")) {
                        	label = xmlPullParser.getAttributeValue(null, "label");
                        	platform = xmlPullParser.getAttributeValue(null, "os");
                        	version = xmlPullParser.getAttributeValue(null, "version");
                        	// Cleared so that text from an earlier phone cannot be attributed to
                        	// this one.
                        	internalID = null;
                        }
                        
                        break;
                        
                    case XmlPullParser.END_TAG:
                    	if (xmlPullParser.getName().equals("phone")) {
                    		if (label != null && internalID != null) {
                    			HashMap<String, String> deviceDetails = new HashMap<String, String>();
                    			deviceDetails.put("label", label);
                    			deviceDetails.put("os", platform);
                    			deviceDetails.put("version", version);
                    			deviceDetails.put("internalID", internalID);
                    			// HashMap equality compares contents, so identical phone entries
                    			// collapse into one element of the set.
                    			registeredDevices.add(deviceDetails);
                    		}
                    	}
                    	
                    	 break; 
                }
                
                eventType = xmlPullParser.next();
            }
        }
        catch (Exception e)
        {
        }
        
        // Parse exceptions are swallowed above, so devices parsed before an error still lead to
        // the too-many-devices callback.
        if (registeredDevices.size() > 0) {
       		loginHandlerInterface.onRegistrationFailedTooManyDevices();
        }
        else {
        	loginHandlerInterface.onRegistrationAttemptFailed(34);
        }
	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so every
	 * interface callback arrives on the main thread.
	 */
	private class httpRegisterBackgroundTask extends AsyncTask<String, Void, HttpResult> {
		
		@Override
		protected HttpResult doInBackground(String... input) {
			
			return httpRegister(input[0]);
		}

		@Override
		protected void onPostExecute(final HttpResult result) {
			
			// The certificate check comes first. When forceLogin is set, any other failure falls
			// through to the completed callback.
			if (result.invalidCertificate) {
				loginHandlerInterface.onRegistrationFailedCertificateFailure();
			}
			else if(!result.success && !appConfig.forceLogin) {

				if (result.xmlString != null) {
					 loginAttemptFailCheckLicenseList(result.errorCode, result.xmlString);
				}
				else {
					loginHandlerInterface.onRegistrationAttemptFailed(result.errorCode);
				}
			}
			else {
				// Reached on success, or on failure when forceLogin is set.
				loginHandlerInterface.OnRegistrationCompleted();
			}
			
		}
		
	}

}
