package com.TalraDor.secureInput;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.TalraDor.common.DebugTracing;
import com.TalraDor.secureInputLib.SecureKeyboardCrypto;

import java.security.KeyPair;

import javax.crypto.SecretKey;

/**
 * The editor side of SecureKeyboard's protocol. When the keyboard announces itself, a DH key pair
 * is made and its public key sent to the keyboard; the keyboard's public key completes the
 * exchange. From then on direct commitText / setComposingText calls carry only the keyboard's
 * random placeholder and are dropped; the real text arrives encrypted through private commands and
 * is committed to the page's own connection (the target).
 */
public class SecureWebViewInputConnection extends InputConnectionWrapper {

    private static final String TAG = "SecureWebViewIC";
    public static final String ACTION_KEYBOARD = "com.TalraDor.securekeyboard";
    public static final String ACTION_REMOTE_PUBLIC_KEY = "com.TalraDor.securekeyboard:remotePublicKey";
    public static final String ACTION_CLEAR = "clearEncryptedKeyView";
    public static final String ACTION_COMMIT_TEXT = "commitText";
    public static final String ACTION_SET_COMPOSING_TEXT = "setComposingText";

    public EditorInfo inputConnectionEditorInfo;

    private final View view;
    private InputConnection target;
    private final SecureKeyboardCrypto crypto = new SecureKeyboardCrypto();
    private KeyPair keyPair;
    private SecretKey secretKey;

    public SecureWebViewInputConnection(View view, InputConnection target) {
        super(target, true);
        this.view = view;
        this.target = target;
    }

    @Override
    public void setTarget(InputConnection target) {
        super.setTarget(target);
        this.target = target;
    }

    /** True once the keyboard's public key has arrived and a shared key exists. */
    public synchronized boolean isEncrypting() {
        return secretKey != null;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        if (ACTION_KEYBOARD.equals(action)) {
            sendPublicKey();
            return true;
        }
        if (ACTION_CLEAR.equals(action)) {
            // A new exchange starts: the old shared key no longer matches the keyboard's.
            synchronized (this) {
                secretKey = null;
            }
            return true;
        }
        if (ACTION_REMOTE_PUBLIC_KEY.equals(action)) {
            return receivePublicKey(data);
        }
        if (ACTION_COMMIT_TEXT.equals(action) || ACTION_SET_COMPOSING_TEXT.equals(action)) {
            return commitDecrypted(action, data);
        }
        return target != null && super.performPrivateCommand(action, data);
    }

    /** The key pair is stored before sending: the keyboard may answer within the call. */
    private void sendPublicKey() {
        KeyPair pair = crypto.generateDHKeyPair();
        synchronized (this) {
            keyPair = pair;
            secretKey = null;
        }
        Bundle b = new Bundle();
        b.putByteArray("remotePublicKey", pair.getPublic().getEncoded());
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.sendAppPrivateCommand(view, ACTION_REMOTE_PUBLIC_KEY, b);
        }
    }

    private boolean receivePublicKey(Bundle data) {
        byte[] remotePublicKey = data == null ? null : data.getByteArray("remotePublicKey");
        KeyPair pair;
        synchronized (this) {
            pair = keyPair;
        }
        if (remotePublicKey == null || pair == null) {
            return false;
        }
        try {
            SecretKey key = crypto.generateDHSecretKey(pair.getPrivate(), crypto.generateDHPublicKey(remotePublicKey));
            synchronized (this) {
                secretKey = key;
            }
            return true;
        } catch (RuntimeException e) {
            DebugTracing.getInstance().SBLog(TAG, "key exchange failed: " + e);
            return false;
        }
    }

    private boolean commitDecrypted(String action, Bundle data) {
        SecretKey key;
        synchronized (this) {
            key = secretKey;
        }
        if (key == null || data == null || target == null) {
            return false;
        }
        String text;
        try {
            text = crypto.decrypt(key, data.getString("encryptedText"));
        } catch (SecureKeyboardCrypto.CryptoException e) {
            DebugTracing.getInstance().SBLog(TAG, "decryption failed: " + e);
            return false;
        }
        int newCursorPosition = data.getInt("newCursorPosition", 1);
        if (ACTION_COMMIT_TEXT.equals(action)) {
            return super.commitText(text, newCursorPosition);
        }
        return super.setComposingText(text, newCursorPosition);
    }

    /** While encrypting, the text is the keyboard's placeholder: it does not reach the page. */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        if (isEncrypting()) {
            return true;
        }
        return target != null && super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (isEncrypting()) {
            return true;
        }
        return target != null && super.setComposingText(text, newCursorPosition);
    }
}
