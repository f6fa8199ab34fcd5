/*
 * Stand-in for a serial scale on a native tty: runs stubs/devices/scale_simulator.py, whose
 * pseudo-terminal appears as DIR/ttyUSB0, and points the SDK at DIR (SerialController.DIR_PROPERTY).
 */
package com.elvano.smartscale.stubs

import com.elvano.smartscale.sdk.SerialController
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ScaleSimulator(protocol: String) : AutoCloseable {
    val folder: File = Files.createTempDirectory("scale").toFile()
    private val process = ProcessBuilder("python3", "stubs/devices/scale_simulator.py", folder.path, protocol).start()
    private val input = process.outputStream.bufferedWriter()
    /** Hex of every chunk the scale received from the app. */
    val received = LinkedBlockingQueue<String>()
    val path: String

    init {
        val lines = process.inputStream.bufferedReader()
        path = lines.readLine().removePrefix("ready ")
        Thread { lines.lineSequence().forEach { if (it.startsWith("rx ")) received.add(it.removePrefix("rx ")) } }
            .apply { isDaemon = true }.start()
        System.setProperty(SerialController.DIR_PROPERTY, folder.path)
    }

    fun load(kg: Double, stable: Boolean) {
        input.write("weight $kg ${if (stable) "stable" else "unstable"}\n")
        input.flush()
    }

    fun nextReceived(): String? = received.poll(5, TimeUnit.SECONDS)

    override fun close() {
        runCatching { input.write("quit\n"); input.flush() }
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy()
        System.clearProperty(SerialController.DIR_PROPERTY)
        folder.deleteRecursively()
    }
}
