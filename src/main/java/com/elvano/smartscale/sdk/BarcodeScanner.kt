/*
 * Collects characters from key-down events into a buffer until Enter, then passes the whole string
 * to the listener as a BarcodeEvent with its length and timestamp. handleKeyEvent drops other key
 * actions and delegates to handleKey, and reset discards a partly scanned code.
 */
package com.elvano.smartscale.sdk

import android.view.KeyEvent

class BarcodeScanner {
    private var listener: ((BarcodeEvent) -> Unit)? = null
    private val buffer = StringBuilder()

    fun setListener(listener: ((BarcodeEvent) -> Unit)?) {
        this.listener = listener
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return handleKey(event.keyCode, event.unicodeChar)
    }

    /**
     * Enter completes the buffered code and reports it; any other key with a printable
     * character is appended to the buffer.
     */
    internal fun handleKey(keyCode: Int, unicodeChar: Int, timestamp: Long = System.currentTimeMillis()): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
            // Enter with an empty buffer returns false so the event is not consumed; keys '1',
            // '2', Enter yield code "12" with length 2.
            if (buffer.isEmpty()) false else {
                val code = buffer.toString()
                buffer.clear()
                listener?.invoke(BarcodeEvent(code, code.length, timestamp))
                true
            }
        }
        else -> if (unicodeChar > 0) {
            // A key with no printable character, where unicodeChar is 0, is neither buffered nor
            // consumed.
            buffer.append(unicodeChar.toChar())
            true
        } else false
    }

    fun reset(): StringBuilder = buffer.clear()
}
