/*
 * Draws a watermark image with a rounded translucent grey panel, the app's logo and a fixed
 * caption, then saves it as a PNG in the app cache. It also builds FFmpeg arguments that overlay
 * that PNG on a video. The watermark's size comes from the video dimensions, so getWatermark runs
 * first and its file goes to getFFmpegArguments. Inside the image, the caption is sized to fill
 * the space to the right of the logo.
 */
package com.synetra.audiofix.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.synetra.audiofix.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Pixel margin used twice: around the overlay in the video, and as spacing inside the watermark
 * image.
 */
private const val PADDING = 50

private const val TEXT = "Made With AudioFix"

/**
 * The overlay's left edge sits PADDING px from the video's left, and its bottom sits PADDING px
 * above the video's bottom. "-y" overwrites an existing result file.
 */
fun getFFmpegArguments(video: File, watermark: File, result: File): Array<String> {
    return arrayOf(
        "-y",
        "-i",
        video.absolutePath,
        "-i",
        watermark.absolutePath,
        "-filter_complex",
        "overlay=${PADDING}:main_h-overlay_h-${PADDING}",
        "-c:v",
        "libx264",
        "-strict",
        "-2",
        "-preset",
        "ultrafast",
        result.absolutePath
    )
}

/**
 * Every call reuses one cache path, so it replaces the image any earlier call returned.
 */
fun getWatermark(context: Context, videoWidth: Int, videoHeight: Int): File {
    val file = File(context.cacheDir, "watermark.png")

    if (file.exists()) {
        file.delete()
    }

    val watermarkHeight = getWatermarkHeight(videoWidth, videoHeight)
    // The width leaves PADDING on both sides of the video, for example 1920 becomes 1820.
    val watermarkWidth = videoWidth - PADDING * 2

    val logoBmp = BitmapFactory.decodeResource(context.resources, R.drawable.ic_watermark_icon)
    val logoBmpScaled = Bitmap.createScaledBitmap(logoBmp, watermarkHeight, watermarkHeight, true)
    logoBmp.recycle()

    val paintBg = Paint().apply {
        isAntiAlias = true
        color = Color.LTGRAY
        alpha = 100
    }

    val paintScale = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    val paintRect = Paint().apply {
        isAntiAlias = true
    }

    val paintText = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLACK
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    // For 1920x1080 the height is 216 and the logo is 216 square, so the text gets
    // 1820-216-100=1504 px. It starts at x=266 and ends 50 px before the right edge.
    setTextSizeForWidth(paintText, watermarkHeight.toFloat(), (watermarkWidth - logoBmpScaled.width - PADDING * 2).toFloat(), TEXT)

    val rectBg = RectF(0f, 0f, watermarkWidth.toFloat(), watermarkHeight.toFloat())
    val rectBmp = RectF(Rect(0, 0, logoBmpScaled.width, logoBmpScaled.height))
    val bitmap = Bitmap.createBitmap(watermarkWidth, watermarkHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bitmap)
    canvas.drawRoundRect(rectBg, 6f, 6f, paintBg)
    canvas.drawRoundRect(rectBmp, 6f, 6f, paintRect)
    // SRC_IN keeps logo pixels only where the rounded rect was just drawn, clipping the logo's
    // corners; drawing it before the rounded rect would show nothing.
    canvas.drawBitmap(logoBmpScaled, 0f, 0f, paintScale)
    // Text is vertically centred on the canvas
    canvas.drawText(TEXT, (watermarkHeight + PADDING).toFloat(), canvas.height / 2 - (paintText.descent() + paintText.ascent()) / 2, paintText)

    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    file.createNewFile()
    FileOutputStream(file).use {
        it.write(stream.toByteArray())
    }

    return file
}

private fun getWatermarkHeight(videoWidth: Int, videoHeight: Int): Int {
    // Portrait video uses 10% of its height and landscape or square uses 20%, for example 1080
    // tall gives 216.
    val ratio = if (videoHeight > videoWidth) .1f else .2f
    return (videoHeight * ratio).toInt()
}

// Scales the text size so that the text spans the desired width
private fun setTextSizeForWidth(paint: Paint, testTextSize: Float, desiredWidth: Float, text: String) {
    paint.textSize = testTextSize
    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)
    // Scales the size linearly by desired over measured width, for example 216*1504/3008 gives
    // 108.
    paint.textSize = testTextSize * desiredWidth / bounds.width()
}
