package com.synetra.audiofix.utils

import android.os.Handler

/**
 * Runs the operation after the delay unless cancelled before, remembers the execution time
 */
internal class DoUnlessStopped(private val delayMsec: Int = 500, private val toExec: ()->Unit) {
    /**
     * The no-argument Handler binds to the calling thread's Looper, so construct this only on a
     * thread that has one.
     */
    private val handler = Handler()
    private var startTime = -1L
    private var postedShow = false
    private var dismissed = false
    private val delayedShow = Runnable {
        // Cleared before the check so a later schedule() can post again.
        postedShow = false
        if (!dismissed) {
            startTime = System.currentTimeMillis()
            toExec()
        }
    }

    fun schedule() {
        // -1 means toExec has not run since the last schedule().
        startTime = -1L
        dismissed = false
        handler.removeCallbacks(delayedShow)
        // The removed runnable is posted again below, so a second schedule() restarts the delay.
        postedShow = false
        if (!postedShow) {
            handler.postDelayed(delayedShow, delayMsec.toLong())
            postedShow = true
        }
    }

    /**
     * This only sets a flag. The posted runnable still fires but skips toExec.
     */
    fun cancel() {
        dismissed = true
    }
}
