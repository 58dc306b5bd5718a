/*
 * SecureWebView is a WebView that can hand the input method a SecureWebViewInputConnection in
 * place of its default connection. The switch is the useSecureInput flag, which only the
 * two-argument constructor reads, from the XML attribute, so views built with the other
 * constructors keep default input.
 */
package com.TalraDor.secureInputLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.TalraDor.common.DebugTracing;
import com.TalraDor.secureInput.SecureWebViewInputConnection;

@SuppressWarnings("WeakerAccess")
public class SecureWebView extends WebView {

    private boolean DEBUG = false;
    private SecureWebViewInputConnection secureWebViewInputConnection;

    public SecureWebView(Context context) {
        super(context);
        setupWebView(context);
    }

    public SecureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes must be recycled once the flag has been read, so the flag is
        // copied into a field first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SecureWebView);
        useSecureInput = a.getBoolean(R.styleable.SecureWebView_useSecureInput, false);
        a.recycle();
        setupWebView(context);
    }

    public SecureWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView(context);
    }

    public SecureWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupWebView(context);
    }

    private static final String TAG = "SecureWebView";
    private boolean useSecureInput = false;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo inputConnectionEditorInfo) {

        if (DEBUG) {
            debugTracing.SBLog(TAG, "onCreateInputConnection()");
        }
        // A fresh connection is built each time the input method asks for one. The wrapper
        // receives the WebView's own connection and the EditorInfo.
        if (true == useSecureInput) {
            secureWebViewInputConnection = new SecureWebViewInputConnection(this, super.onCreateInputConnection(inputConnectionEditorInfo));
            // The EditorInfo is stored on the wrapper after construction, because its constructor
            // takes only the view and the base connection.
            secureWebViewInputConnection.inputConnectionEditorInfo = inputConnectionEditorInfo;
            if (DEBUG) {
                debugTracing.SBLog(TAG, "onCreateInputConnection() end");
            }
            return secureWebViewInputConnection;
        }
        // With secure input off, the stock WebView connection is returned unchanged.
        return super.onCreateInputConnection(inputConnectionEditorInfo);
    }

    /**
     * All four constructors call this hook, and it currently does nothing.
     */
    public void setupWebView(Context context) {
    }


    DebugTracing debugTracing = DebugTracing.getInstance();


}
