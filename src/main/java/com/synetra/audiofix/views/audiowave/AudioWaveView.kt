package com.synetra.audiofix.views.audiowave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * One bar per down-sampled chunk, in pixels, bar plus gap.
 */
private const val CHUNK_STEP = 6

/**
 * Chunk count used while the view has not been laid out yet.
 */
private const val DEFAULT_CHUNKS = 100

/**
 * Draws the audio overview as bars, the played part highlighted; touching it reports the touched
 * position as a percentage to the [OnProgressListener].
 */
class AudioWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var onProgressListener: OnProgressListener? = null

    /**
     * Magnitudes 0..127, one per bar.
     */
    var scaledData: ByteArray = byteArrayOf()
        private set

    /**
     * Percentage 0..100 of the played part.
     */
    var progress: Float = 0F
        private set

    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 152, 0) }
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }

    fun setOnProgressListener(listener: OnProgressListener) {
        onProgressListener = listener
    }

    /**
     * The raw wave is reduced in the background to one value per bar that fits the width.
     */
    fun setScaledData(data: ByteArray) {
        // Before layout the width is 0, so a fixed count is used; once laid out, a 600 px wide
        // view gets 600 / 6 = 100 bars.
        val chunks = if (width > 0) width / CHUNK_STEP else DEFAULT_CHUNKS
        // The result replaces scaledData whole and triggers a redraw, so onDraw sees either the
        // old bars or the new ones.
        Sampler.downSampleAsync(data, chunks) {
            scaledData = it
            invalidate()
        }
    }

    fun setProgress(progress: Int) {
        // Out-of-range values are clamped, so 150 draws as fully played.
        this.progress = progress.coerceIn(0, 100).toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (scaledData.isEmpty()) return
        val barWidth = width.toFloat() / scaledData.size
        val middle = height / 2F
        // This is a bar count. With 100 bars at 42.5%, it is 42.5, so bars 0..42 are highlighted.
        val played = scaledData.size * progress / 100
        scaledData.forEachIndexed { i, value ->
            val half = Math.max(1F, value / 127F * middle)
            val left = i * barWidth
            canvas.drawRect(left, middle - half, left + barWidth * 0.7F, middle + half, if (i < played) playedPaint else wavePaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a width, a touch can't become a percentage, so it is not consumed.
        if (width == 0) return false
        // The position is clamped because a drag can leave the view, e.g. x = -20 gives 0.
        val touched = (event.x / width * 100).coerceIn(0F, 100F)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onProgressListener?.onStartTracking(touched)
            MotionEvent.ACTION_MOVE -> onProgressListener?.onProgressChanged(touched, true)
            // Only the release moves the played mark; DOWN and MOVE just report the position.
            MotionEvent.ACTION_UP -> {
                progress = touched
                invalidate()
                onProgressListener?.onStopTracking(touched)
            }
            else -> return super.onTouchEvent(event)
        }
        // DOWN must be consumed for this view to receive the MOVE and UP that follow.
        return true
    }
}
