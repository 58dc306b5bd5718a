/*
 * Asks an update server whether this app version needs updating and reports the answer through an
 * UpdateCheckResultInterface. updateCheck starts a thread running httpUpdateCheck. That method
 * POSTs an XML request with the OS API level, app id and app version over a certificate-pinned
 * HTTPS connection. It classifies the lowercased reply by keyword into an UpdateCheckResult.
 * handleUpdateResult then maps that value to one callback, on the Activity's UI thread when one
 * was given and otherwise on the worker thread.
 */
package com.TalraDor.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class UpdateChecker
{
	UpdateCheckResultInterface updateCheckResultInterface = null;
	Context context;
	Activity activity;
	
	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
    
	/**
	 * Each value maps to exactly one callback in handleUpdateResult.
	 */
	public enum UpdateCheckResult
	{
		UpdateNoUpdateNeeded,
		UpdateRecommended,
		UpdateMandatory,
		UpdateCertificateInvalid
	}

	public class HttpResult
	{
		public boolean success;
		public int errorCode;
		public boolean invalidCertificate;
		
		public HttpResult(boolean success, int errorCode)
		{
			this.success = success;
			this.errorCode = errorCode;
			this.invalidCertificate = false;
		}
	}
	
    
	public UpdateChecker(UpdateCheckResultInterface updateCheckResultInterface, Context callingActivityContext, Activity callingActivity)
	{
		this.updateCheckResultInterface = updateCheckResultInterface;
		this.context = callingActivityContext;
		this.activity = callingActivity;
	}
	
	public void updateCheck()
	{
		Thread thread = new Thread(new MyCheckUpdateRunnable());
		thread.start();
	}
	
	public class MyCheckUpdateRunnable implements Runnable
	{
	   public void run()
	   {
		   httpUpdateCheck();
	   }
	}
	
	/**
	 * UpdateNoUpdateNeeded passes true to its callback; UpdateMandatory is the value that reaches
	 * the last else branch.
	 */
	private void handleUpdateResult(UpdateCheckResult result)
	{
		if (result == UpdateCheckResult.UpdateNoUpdateNeeded )
		{
			updateCheckResultInterface.onUpdateNoUpdateNeeded(true);
		}	
		else if (result == UpdateCheckResult.UpdateRecommended )
		{
			updateCheckResultInterface.onUpdateRecommended();
		}
		else
		{
			if (result == UpdateCheckResult.UpdateCertificateInvalid)
				updateCheckResultInterface.onUpdateCertificateInvalid();
			else 
				updateCheckResultInterface.onUpdateMandatory();
		}

	}

	@SuppressLint("DefaultLocale")
	private void httpUpdateCheck ()
	{
		// The default is also the outcome of any failure other than a pinning handshake failure,
		// so network errors are reported as no update needed.
		UpdateCheckResult result = UpdateCheckResult.UpdateNoUpdateNeeded;
		HttpsURLConnection connection = null;
		try
		{
			URL serverURL = new URL(appConfig.updateCheckUrl());
			CertificatePinner certificatePinner = new CertificatePinner(context, "updateCert");
			connection = (HttpsURLConnection) serverURL.openConnection();
			connection.setSSLSocketFactory(certificatePinner.sslSocketFactory);
			
			// Build.VERSION.SDK_INT fills the os version attribute; uniqueOhamaAppID and
			// appVersion fill the app element.
			String urlParameters = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><o:gupdate xmlns:o=\"http://www.google.com/update2/request\" protocol=\"2.0\"><o:os platform=\"ANDROID\" version=\"" + Build.VERSION.SDK_INT + "\" sp=\"\"/><o:app appid=\"" + appConfig.uniqueOhamaAppID() + "\" version=\"" + appConfig.appVersion() + "\"><o:updatecheck tag=\"\"/></o:app></o:gupdate>";
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The declared length comes from getBytes() in the default charset, the same charset
			// the PrintWriter over the output stream writes with, so the length matches the bytes
			// sent.
			connection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
			connection.setRequestProperty("Content-Type", "text/xml");
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(urlParameters);
			// Closing the writer flushes the body; the reply is read only after that.
			out.close();
			
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
			// Lowercasing makes the keyword checks case-insensitive. "mandatory" is tested first,
			// so a reply containing both words gives UpdateMandatory.
			String updateResult = Utils.convertStreamToString(inputStream).toLowerCase();
			
			debugTracing.SBLog("LEE", "updateCheck result = " + updateResult);
			if (updateResult.contains("mandatory"))
				result = UpdateCheckResult.UpdateMandatory;
			else if (updateResult.contains("recommended"))
				result = UpdateCheckResult.UpdateRecommended;
			else
				result = UpdateCheckResult.UpdateNoUpdateNeeded;
		}
		catch (SSLHandshakeException ex)
		{
			debugTracing.SBLog("LEE", "UpdateCheck:SSLHandshakeException: " + ex.getMessage());
			// Only this exact message marks the certificate invalid; other handshake failures keep
			// the default UpdateNoUpdateNeeded.
			if (ex.getMessage().equals("TalraDorPinningCheck"))
				result = UpdateCheckResult.UpdateCertificateInvalid;
		}
		catch (Exception e)
		{
			result = UpdateCheckResult.UpdateNoUpdateNeeded;
		}
		finally
		{
		    if (connection != null) 
		    {
		    	connection.disconnect(); 
		    }
		}

		// With an Activity the callback runs on its UI thread; without one it runs on the worker
		// thread.
		if (activity != null)
		{
			activity.runOnUiThread(new MyRunOnUIRunnable(result));
		}
		else
		{
			handleUpdateResult(result);
		}
	}

	/**
	 * Carries the worker thread's result into runOnUiThread.
	 */
	class MyRunOnUIRunnable implements Runnable
	{
		UpdateCheckResult result;
		
		public MyRunOnUIRunnable(UpdateCheckResult result)
		{
			this.result = result;
		}
	    public void run(){
	    	handleUpdateResult(result);
	    }
	}
}
