/*
 * Stand-in for an Android FFmpeg wrapper (mobile-ffmpeg). None is served here and its native
 * libraries could not load on this machine, so execute(arguments) runs Debian's ffmpeg binary
 * with the same arguments: path from the system property "ffmpeg.path" (default "ffmpeg" on the
 * PATH). Its output is drained to android.util.Log; the call blocks until ffmpeg ends and returns
 * its exit code (RETURN_CODE_SUCCESS = 0), or 1 when the binary cannot be started.
 */
package com.arthenica.mobileffmpeg

import android.util.Log
import java.io.IOException

object Config {
    const val RETURN_CODE_SUCCESS = 0
}

object FFmpeg {

    private const val TAG = "mobile-ffmpeg"

    @JvmStatic
    fun execute(arguments: Array<String>): Int {
        val ffmpegPath = System.getProperty("ffmpeg.path") ?: "ffmpeg"
        val command = listOf(ffmpegPath) + arguments
        val process = try {
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: IOException) {
            Log.e(TAG, "Cannot start $ffmpegPath", e)
            return 1
        }
        // No input: ffmpeg must not wait for keys on stdin.
        process.outputStream.close()
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { Log.d(TAG, it) }
        }
        val returnCode = process.waitFor()
        Log.d(TAG, "ffmpeg ${arguments.joinToString(" ")} -> $returnCode")
        return returnCode
    }
}
