/*
 * Runs the sound analysis of a media file off the main thread, passes progress to a Sink, and
 * turns the measured peak level into gain limits and seek bar settings on PlayerActivity.
 * doInBackground saves the sink and any thrown exception in fields. onProgressUpdate then reads
 * the sink, and onPostExecute reads the exception and clears the sink. execute must therefore get
 * the path String first and the Sink second.
 */
package com.synetra.audiofix

import android.os.AsyncTask
import android.widget.SeekBar
import androidx.lifecycle.Lifecycle
import com.crashlytics.android.Crashlytics
import com.synetra.audiofix.error.NaNError
import com.synetra.audiofix.models.WaveAnalyzeData
import com.synetra.audiofix.utils.Sink
import com.synetra.audiofix.views.ExoPlayerContentView
import kotlin.math.roundToInt

class AnalyzerTask(private val activity: PlayerActivity) : AsyncTask<Any, Float, WaveAnalyzeData?>() {

    private var sink: Sink? = null
    private var exception: Exception? = null

    override fun doInBackground(vararg params: Any?): WaveAnalyzeData? {
        var analyzeData: WaveAnalyzeData? = null
        exception = null
        // This cast runs before the try block, so a second argument of the wrong type fails the
        // task instead of being kept in exception.
        sink = params[1] as Sink
        try {
            analyzeData = activity.analyzeData(params[0] as String, object : WaveAnalyzeCallback {
                override fun onProgress(progress: Float) {
                    publishProgress(progress)
                }
            })
        } catch (e: Exception) {
            // The exception is kept for onPostExecute, which runs on the main thread and shows its
            // message. A null result with no exception is handled as a separate case there.
            exception = e
            e.printStackTrace()
            Crashlytics.logException(e)
        }

        return analyzeData
    }

    override fun onPostExecute(result: WaveAnalyzeData?) {
        sink = null
        if (exception != null) {
            activity.showErrorAndClose("Error analyzing video sound (" + exception!!.message + ")")
        } else {
            if (result != null) {
                // When the activity is not resumed, the result is dropped: the player is not set
                // up and audioExtractFinished stays false.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    return
                }

                // This is the gain in dB that lifts the peak to -0.3 dB. A peak of -6 dB gives 5.7
                // dB, which is a linear factor of about 1.93.
                val db = -1 * result.peakVolumeDb.toDouble() - 0.3
                activity.optimalGain = Math.pow(10.0, db / 20)
                // maxGain is twice the optimal gain but never below 3.0. An optimal gain of 1.93
                // gives 3.86, while 1.2 would give 2.4, which is raised to 3.0.
                activity.maxGain = 2 * activity.optimalGain
                if (activity.maxGain < 3.0) {
                    activity.maxGain = 3.0
                }


                val resultPercentage = activity.gainToPercentage(activity.optimalGain.toFloat(), activity.maxGain.toFloat())
                activity.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).initMediaPlayer(activity.mediaFile, result, activity.onPlaybackStateChangeListener)
                activity.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).setOnProgressListener(activity.onProgressListener)

                activity.setExtractingProgress(false)
                if (!resultPercentage.isNaN()) {
                    // The percentage is read as a fraction, so 0.5 becomes seek bar progress 50.
                    activity.lastVolumeSeekBarProgress = (resultPercentage * 100).roundToInt()
                    activity.findViewById<SeekBar>(R.id.volume_SeekBar).progress = activity.lastVolumeSeekBarProgress
                } else {
                    Crashlytics.logException(NaNError("result.peakVolumeDb: " + result.peakVolumeDb))
                    activity.lastVolumeSeekBarProgress = 0
                    activity.findViewById<SeekBar>(R.id.volume_SeekBar).progress = activity.lastVolumeSeekBarProgress
                }
                activity.audioExtractFinished = true
            } else {
                Crashlytics.logException(IllegalArgumentException("Analyzer returned null with no exception. There should be a JNI error logged"))
                activity.showErrorAndClose("Sound analysis failed")
            }
        }
    }

    override fun onProgressUpdate(vararg values: Float?) {
        // Only the first value is used. Each call to publishProgress carries exactly one value.
        sink?.publish(values[0]!!)
    }
}
