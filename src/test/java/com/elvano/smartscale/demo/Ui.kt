package com.elvano.smartscale.demo

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and its delayed posts) until condition holds, for up to five seconds. */
fun idleUntil(seconds: Int = 5, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
