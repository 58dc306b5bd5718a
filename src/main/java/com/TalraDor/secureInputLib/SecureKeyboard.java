/*
 * SecureKeyboard sits between an input method service and the editor's InputConnection, and it can
 * switch typed text from plain delivery to encrypted delivery. onStartInput resets to plaintext
 * and, 500 ms later, announces the keyboard to the app through a private command. When the app
 * answers with its public key, myOnAppPrivateCommand sets up key material, derives a secret key
 * and sends back its own public key. From then on, setComposingText and commitText put random
 * filler of the same length into the editor and pass the encrypted text in private commands.
 * SaveParentView must run before CheckIfRootedAndHandle, which shows a root warning dialog
 * attached to the keyboard window.
 */
package com.TalraDor.secureInputLib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.SecretKey;

public class SecureKeyboard {
    private static final String TAG = "SecureKeyboard";
    private boolean DEBUG = false;
    private boolean DEBUG_SHOW_UNENCRYPTED_TEXT = false;
    private KeyPair keyPair = null;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    private SecretKey secretKey = null;
    private SecureKeyboardCrypto crypto = null;
    private PublicKey remotePublicKey = null;

    private String mWordSeparators;
    /**
     * Only the key exchange in myOnAppPrivateCommand sets this to true, and onStartInput sets it
     * back to false; it decides whether setComposingText and commitText take the encrypted path.
     */
    private boolean encrypt = false; //Initial state should be unencrypted

    private Timer editInformEncryptTimer;

    /**
     * The filler pool has 36 characters, 26 letters and 10 digits, so getFakeString picks indices
     * 0 to 35.
     */
    private final String fakeString = "abcdefghijklmnopqrstuvwxyz0123456789";

    public SecureKeyboard(String wordSeparators) {
        mWordSeparators = wordSeparators;
    }

    private InputConnection currentInputConnection = null;
    private EditorInfo myEditorInfo = null;

    /**
     * Each new input session starts in plaintext until the app answers the announcement, and the
     * timer delays that announcement until 500 ms after the connection is stored.
     */
    public void onStartInput(final InputConnection inputConnection, EditorInfo myEditorInfo) {
        this.encrypt = false; //Obviously not encrypted
        this.myEditorInfo = myEditorInfo;
        this.currentInputConnection = inputConnection;

        editInformEncryptTimer = new Timer();
        editInformEncryptTimer.schedule(new SendEditCanEncrypt(), 500);
    }

    class SendEditCanEncrypt extends TimerTask {

        @Override
        public void run() {
            // The task runs once, so cancelling the timer ends its thread; the command goes to
            // whatever connection currentInputConnection holds when the task fires.
            editInformEncryptTimer.cancel();
            if (DEBUG) {
                Utils.SBLog(TAG, "onStartInput called.... Sending: com.TalraDor.securekeyboard via private interface to: " + currentInputConnection);
            }
            currentInputConnection.performPrivateCommand("com.TalraDor.securekeyboard", null);
        }
    }

    /**
     * CheckIfRootedAndHandle uses the service for the dialog's context and strings and the view
     * for the window token, so this must be called first.
     */
    public void SaveParentView(View parentView, InputMethodService inputService) {
        mParentView = parentView;
        mInputService = inputService;
    }

    AppConfigBase appConfig = AppConfigBase.getInstance();
    private View mParentView;
    private InputMethodService mInputService;

    public void CheckIfRootedAndHandle() {
        // The dialog shows only when the device is reported rooted, the user has not chosen to
        // ignore that, and no dialog is already open. Either button resets dialog to null so a
        // later call can show it again, but only the positive button stops it for good.
        if (appConfig.isRooted() && !appConfig.isDeviceRootedIgnored() && (null == dialog)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mInputService, appConfig.getAlertDialogTheme());
            alertDialogBuilder.setMessage(mInputService.getString(R.string._RootDetectedFatalKeyboard_)).setTitle("Warning")
                    .setCancelable(false)
                    .setNeutralButton(mInputService.getString(R.string._InvalidCertificateDialogNeutralText_), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onUserPressedNeutralButton();
                        }
                    })
                    .setPositiveButton(mInputService.getString(R.string._InvalidCertificateDialogOkText_), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onUserPressedPositiveButton();
                        }
                    });

            dialog = alertDialogBuilder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // An input method service has no activity window, so the dialog borrows the keyboard
            // view's window token and is typed as an attached dialog; Android refuses to show a
            // dialog without a valid token.
            lp.token = mParentView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            // This keeps the focusable dialog from being treated as a window that needs the input
            // method.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.show();
        }
    }

    AlertDialog dialog = null;


    private void onUserPressedNeutralButton() {
        Intent i = new Intent();
        String packageName = mInputService.getApplicationContext().getPackageName();
        // This opens DashboardAC in the app's own package, clears activities above it and passes
        // the help string as "helpfromfailure"; the ignore flag stays unset, so the warning can
        // return.
        i.setClassName(packageName, packageName + ".DashboardAC");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("helpfromfailure", mInputService.getString(R.string._RootDetectedFatalHelpWebsite_));
        mInputService.getApplicationContext().startActivity(i);

        dialog = null;
    }

    private void onUserPressedPositiveButton() {
        // This records the ignore choice in the app config, so the check in CheckIfRootedAndHandle
        // skips the dialog on later calls.
        appConfig.setDeviceRootedIgnored(true);
        dialog = null;
    }


    /**
     * Each handshake builds a fresh helper and key pair; this must run before the remote key is
     * parsed, because parsing uses crypto.
     */
    private void setupCrypto() {
        crypto = new SecureKeyboardCrypto();
        keyPair = crypto.generateDHKeyPair();
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
    }

    private void clearCrypto() {
        keyPair = null;
        privateKey = null;
        publicKey = null;
        remotePublicKey = null;
        secretKey = null;
        crypto = null;
    }

    /**
     * Returns a value from min to max inclusive; for example, randInt(0, 35) calls nextInt(36) and
     * gets 0 to 35.
     */
    private static int randInt(int min, int max) {
        // Usually this can be a field rather than a method variable
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Only the length matches the plaintext; for example, length 3 yields three random pool
     * characters, so the editor's character count stays in step with what was typed.
     */
    private String getFakeString(int length) {
        String fakeString = "";
        for (int idx = 0; idx < length; idx++) {
            fakeString = fakeString + this.fakeString.charAt(randInt(0, this.fakeString.length() - 1));
        }
        return fakeString;
    }

    /**
     * In encrypted mode the editor gets only filler, with the cursor placed after it. The real
     * text and the requested cursor position go encrypted to the app in a "setComposingText"
     * private command. If encryption throws, the stack trace is printed and the bundle carries a
     * null encryptedText.
     */
    public void setComposingText(CharSequence text, int newCursorPosition) {
        if (DEBUG) {
            Utils.SBLog(TAG, "setComposingText: " + text + ", encrypt = " + this.encrypt);
        }

        if (this.encrypt) {
            if (DEBUG_SHOW_UNENCRYPTED_TEXT) {
                Utils.SBLog(TAG, text + ", " + newCursorPosition + ", type: " + text.getClass().getName());
            }
            String plainText = Utils.charSequenceToString(text);
            String encryptedText = null;
            String fakeString = getFakeString(plainText.length());
            //Show fake text, then immediately replace with actual text!
            currentInputConnection.setComposingText(fakeString, 1);
            try {
                encryptedText = crypto.encrypt(secretKey, plainText);
            } catch (SecureKeyboardCrypto.CryptoException e) {
                e.printStackTrace();
            }

            Bundle b = new Bundle();
            b.putString("encryptedText", encryptedText);
            b.putInt("newCursorPosition", newCursorPosition);
            currentInputConnection.performPrivateCommand("setComposingText", b);
        } else {
            currentInputConnection.setComposingText(text, newCursorPosition);
        }
    }

    /**
     * This mirrors setComposingText: filler is committed to the editor and the encrypted text
     * travels in a "commitText" private command, with the same null encryptedText if encryption
     * throws.
     */
    public void commitText(CharSequence text, int newCursorPosition) {
        if (DEBUG) {
            Utils.SBLog(TAG, "commitText: " + text + ", encrypt = " + this.encrypt);
        }
        if (this.encrypt) {
            if (DEBUG_SHOW_UNENCRYPTED_TEXT) {
                Utils.SBLog(TAG, text + ", " + newCursorPosition + ", type: " + text.getClass().getName());
            }
            String plainText = Utils.charSequenceToString(text);
            String encryptedText = null;

            String fakeString = getFakeString(plainText.length());
            //Show fake text, then immediately replace with actual text!
            currentInputConnection.commitText(fakeString, 1);

            try {
                encryptedText = crypto.encrypt(secretKey, plainText);
            } catch (SecureKeyboardCrypto.CryptoException e) {
                e.printStackTrace();
            }

            Bundle b = new Bundle();
            b.putString("encryptedText", encryptedText);
            b.putInt("newCursorPosition", newCursorPosition);
            currentInputConnection.performPrivateCommand("commitText", b);
        } else {
            currentInputConnection.commitText(text, newCursorPosition);
        }
    }


    /**
     * Only the key-exchange action is handled, and other actions are ignored. The method first
     * tells the app to clear its encrypted key view and then turns encryption on. It builds a new
     * key pair, parses the bytes under "remotePublicKey" and derives the secret key from the local
     * private key and that remote key. Last, it replies under the same action with its own encoded
     * public key so the app can finish its side.
     */
    public void myOnAppPrivateCommand(String action, Bundle data) {
        if (DEBUG) {
            Utils.SBLog(TAG, "onAppPrivateCommand: " + action);
        }
        if (action.equals("com.TalraDor.securekeyboard:remotePublicKey")) {
            //We are receiving the remote's public key, so lets generate encryption material
            currentInputConnection.performPrivateCommand("clearEncryptedKeyView", null);
            Utils.SBLog(TAG, "*** Enabling encryption ***");
            this.encrypt = true;

            setupCrypto();

            byte[] remotePublicKeyBytes = data.getByteArray("remotePublicKey");
            remotePublicKey = crypto.generateDHPublicKey(remotePublicKeyBytes);

            secretKey = crypto.generateDHSecretKey(privateKey, remotePublicKey);

            //And now send our public key back
            Bundle b = new Bundle();
            b.putByteArray("remotePublicKey", publicKey.getEncoded());
            if (DEBUG) {
                Utils.SBLog(TAG, "Sent Bundle is: " + b);
            }
            currentInputConnection.performPrivateCommand("com.TalraDor.securekeyboard:remotePublicKey", b);
        }
    }


}
