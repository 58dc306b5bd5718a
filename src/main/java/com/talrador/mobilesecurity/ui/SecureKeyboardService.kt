/*
 * Runs a KeyboardView over the R.xml.keyboard layout and routes its keys. Delete and enter go out
 * as key events; every other key, and any key text, is committed through SecureKeyboard.
 * SecureKeyboard is built in onCreate and is then handed the view, each new input connection, each
 * input-view start and the editor's private commands, so it has to exist before any of those
 * callbacks.
 */
package com.talrador.mobilesecurity.ui

import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.TalraDor.secureInputLib.SecureKeyboard
import com.talrador.mobilesecurity.R

/**
 * The app's input method: a plain keyboard whose typed characters go through SecureKeyboard, so an
 * editor that answers its key exchange receives them only encrypted.
 */
class SecureKeyboardService : InputMethodService(), KeyboardView.OnKeyboardActionListener {
    /**
     * Set in onCreate, which runs before the input view is made or any input starts; reading it
     * earlier would throw.
     */
    private lateinit var secureKeyboard: SecureKeyboard

    override fun onCreate() {
        super.onCreate()
        secureKeyboard = SecureKeyboard(getString(R.string.word_separators))
    }

    override fun onCreateInputView(): View {
        val view = KeyboardView(this, null)
        view.keyboard = Keyboard(this, R.xml.keyboard)
        view.setOnKeyboardActionListener(this)
        // Each onCreateInputView makes a fresh view, so SecureKeyboard gets the new view and this
        // service every time.
        secureKeyboard.SaveParentView(view, this)
        return view
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Called for each editor bound, with that editor's connection and EditorInfo.
        secureKeyboard.onStartInput(currentInputConnection, attribute)
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Runs on every input-view start, not once at creation.
        secureKeyboard.CheckIfRootedAndHandle()
    }

    override fun onAppPrivateCommand(action: String, data: Bundle?) {
        secureKeyboard.myOnAppPrivateCommand(action, data)
    }

    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        // Any code other than delete and 10 becomes one character through toChar and is committed;
        // the two special keys never reach SecureKeyboard.
        when (primaryCode) {
            Keyboard.KEYCODE_DELETE -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
            KEYCODE_ENTER -> sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            else -> secureKeyboard.commitText(primaryCode.toChar().toString(), 1)
        }
    }

    /**
     * Multi-character key text is committed whole, with the same second argument, 1, as in onKey.
     */
    override fun onText(text: CharSequence) = secureKeyboard.commitText(text, 1)
    /**
     * The remaining listener callbacks are required by the interface and do nothing.
     */
    override fun onPress(primaryCode: Int) {}
    override fun onRelease(primaryCode: Int) {}
    override fun swipeLeft() {}
    override fun swipeRight() {}
    override fun swipeDown() {}
    override fun swipeUp() {}

    companion object {
        /**
         * Primary code that onKey treats as enter, sending a KEYCODE_ENTER event instead of
         * committing a character.
         */
        const val KEYCODE_ENTER = 10
    }
}
