/*
 * Works in the background while the activity is alive. When tracking is on, it reads the video and
 * audio player positions, logs how far they drift, and stores them as the last positions. It then
 * asks the activity to correct the video against the audio. The drift figures compare each
 * position with the previous read plus the sleep interval. lastVideoTrackPosition,
 * lastAudioTrackPosition and tracking are shared with the activity.
 */
package com.synetra.audiofix

import android.os.AsyncTask
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.synetra.audiofix.views.ExoPlayerContentView

class PositionTrackingTask(private val activity: PlayerActivity) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void?): Void? {
        Log.i("PlayerActivity", "initPlayersPositionTracking doInBackground")
        // While tracking is false, this loop keeps checking without sleeping. In that state, only
        // the destruction of the activity ends it.
        while (!activity.isDestroyed) {
            if (activity.tracking) {
                val totalDuration = activity.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).duration
                val playerCurrentPosition = activity.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).currentPosition.toDouble()
                val playerTrackDuration = activity.audioPlayerDuration.toDouble()
                val playerTrackCurrentPosition = activity.audioPlayerProgress
                // A positive value means the audio is ahead of the video.
                val positionsDiff = playerTrackCurrentPosition - playerCurrentPosition

                // This is zero when the track moved forward by exactly timeToSleep since the last
                // read. For example, a last position of 1000, a current position of 1100 and a
                // sleep of 100 give 0.
                val audioTrackPosDiff = activity.lastAudioTrackPosition - playerTrackCurrentPosition + activity.timeToSleep
                val videoTrackPosDiff = activity.lastVideoTrackPosition - playerCurrentPosition + activity.timeToSleep

                Log.d("PlayerActivity", "logPlayersData: Diff between audio track positions = " + String.format("%.2f", audioTrackPosDiff) + "; Position: " + String.format("%.2f", playerTrackCurrentPosition))
                Log.d("PlayerActivity", "logPlayersData: Diff between video track positions = " + String.format("%.2f", videoTrackPosDiff) + "; Position: " + String.format("%.2f", playerCurrentPosition))
                Log.d("PlayerActivity", "logPlayersData: Diff between audio and video positions = " + String.format("%.2f", positionsDiff))
                // A positive value means the audio track runs longer than the video by that
                // amount.
                Log.d("PlayerActivity", "logPlayersData: Audio track longer for " + String.format("%.2f", (playerTrackDuration - totalDuration)))
                activity.lastVideoTrackPosition = playerCurrentPosition
                activity.lastAudioTrackPosition = playerTrackCurrentPosition
                activity.reduceVideoError(positionsDiff, playerCurrentPosition)     //We need the player's position
                try {
                    Thread.sleep(activity.timeToSleep)
                } catch (e: InterruptedException) {
                    Crashlytics.logException(e)
                    e.printStackTrace()
                }
                return null
            }
        }
        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)
        Log.i("PlayerActivity", "initPlayersPositionTracking onPostExecute")

    }
}
