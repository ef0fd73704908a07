package com.synetra.audiofix.utils.mediaprocessing

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

/**
 * ADTS sampling frequency indexes; a rate's position in this array is its index.
 */
private val ADTS_SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

/**
 * Builds the 7-byte ADTS header (no CRC) for one raw AAC frame of [frameSize] bytes. [profile] is
 * the MPEG-4 audio object type (2 = AAC-LC); types ADTS cannot carry, e.g. HE-AAC, are written as
 * AAC-LC.
 */
internal fun adtsHeader(frameSize: Int, profile: Int, sampleRate: Int, channels: Int): ByteArray {
    // Frame length counts the 7 header bytes, e.g. 371 bytes of AAC give 378; the field holds 13
    // bits.
    val frameLength = frameSize + 7
    // The header stores objectType - 1 in two bits, so only types 1 to 4 fit.
    val objectType = if (profile in 1..4) profile else MediaCodecInfo.CodecProfileLevel.AACObjectLC
    // For example 44100 gives index 4.
    val rateIndex = ADTS_SAMPLE_RATES.indexOf(sampleRate)
    require(rateIndex >= 0) { "Sample rate $sampleRate cannot be written to ADTS" }
    // Channel configuration 7 stands for 8 channels (7.1).
    val channelConfig = channels.coerceIn(1, 7)
    // AAC-LC at 44100 Hz stereo gives a third byte of (1 shl 6) or (4 shl 2) = 0x50. The trailing
    // 0x1F and 0xFC set buffer fullness to 0x7FF and one raw block per frame.
    return byteArrayOf(
        0xFF.toByte(),
        0xF1.toByte(), // MPEG-4, layer 0, no CRC
        (((objectType - 1) shl 6) or (rateIndex shl 2) or (channelConfig shr 2)).toByte(),
        (((channelConfig and 3) shl 6) or (frameLength shr 11)).toByte(),
        ((frameLength and 0x7FF) shr 3).toByte(),
        (((frameLength and 7) shl 5) or 0x1F).toByte(),
        0xFC.toByte()
    )
}

/**
 * Encodes a 16-bit PCM wave file to an ADTS AAC-LC file with the platform encoder. Blocking, so it
 * is called from an IO coroutine; throws on any failure.
 */
class AACEncoder {

    /**
     * dataOffset is where the samples start in the file, dataSize their length in bytes.
     */
    private class WavInfo(val sampleRate: Int, val channels: Int, val dataOffset: Long, val dataSize: Long)

    @Throws(Exception::class)
    fun convertToAAC(wav: File, aac: File, progress: (Float) -> Unit) {
        val info = readWavInfo(wav)
        /**
         * 16-bit samples, so 4 bytes per frame for stereo.
         */
        val bytesPerFrame = 2 * info.channels
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, info.sampleRate, info.channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
        }
        /**
         * Created before the try: if this throws there is no codec to release.
         */
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val bufferInfo = MediaCodec.BufferInfo()
            val chunk = ByteArray(MAX_INPUT_SIZE)
            var consumed = 0L
            var inputDone = false
            var outputDone = false

            FileInputStream(wav).use { input ->
                input.channel.position(info.dataOffset)
                aac.outputStream().buffered().use { output ->
                    while (!outputDone) {
                        if (!inputDone) {
                            // Waits up to TIMEOUT_US; a negative index means no buffer is free
                            // yet, and the loop drains output meanwhile.
                            val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                            if (inIndex >= 0) {
                                val inputBuffer = codec.getInputBuffer(inIndex)!!
                                inputBuffer.clear()
                                // Whole sample frames only, so no frame is split between buffers.
                                val wanted = minOf(inputBuffer.remaining().toLong(), chunk.size.toLong(), info.dataSize - consumed).toInt()
                                val read = readFully(input, chunk, wanted - wanted % bytesPerFrame)
                                // Presentation time from the samples fed so far, e.g. 44100 frames at 44.1 kHz is 1 s.
                                val presentationTimeUs = consumed / bytesPerFrame * 1_000_000L / info.sampleRate
                                // With nothing left, or less than one frame, an empty buffer
                                // carries the end-of-stream flag.
                                if (read <= 0) {
                                    codec.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    inputBuffer.put(chunk, 0, read)
                                    codec.queueInputBuffer(inIndex, 0, read, presentationTimeUs, 0)
                                    consumed += read
                                    // An empty data chunk reports 1 at once.
                                    progress(if (info.dataSize > 0) consumed.toFloat() / info.dataSize else 1f)
                                }
                            }
                        }

                        val outIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                        if (outIndex >= 0) {
                            // Infix and binds tighter than !=, so this tests the flag bit.
                            val isConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                            // The codec config (csd-0) is not a frame; ADTS carries it in each header instead.
                            if (!isConfig && bufferInfo.size > 0) {
                                val outputBuffer = codec.getOutputBuffer(outIndex)!!
                                val frame = ByteArray(bufferInfo.size)
                                // Output starts at bufferInfo.offset; get then fills the frame
                                // with exactly size bytes.
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.get(frame)
                                output.write(adtsHeader(frame.size, MediaCodecInfo.CodecProfileLevel.AACObjectLC, info.sampleRate, info.channels))
                                output.write(frame)
                            }
                            // Every dequeued buffer is released, config ones too, or the codec
                            // runs out of output buffers.
                            codec.releaseOutputBuffer(outIndex, false)
                            // Output ends only once the end-of-stream flag comes back through the
                            // codec, after the last frame.
                            outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Timber.d("Encoder output format: ${codec.outputFormat}")
                        }
                    }
                }
            }
            progress(1f)
            Timber.d("Wave file has been encoded to: $aac")
        } finally {
            // stop() throws if the codec never started; release() must run either way.
            try { codec.stop() } catch (e: IllegalStateException) { Timber.w(e) }
            codec.release()
        }
    }

    /**
     * Walks the RIFF chunks for "fmt " and "data". A data size of 0 or past the end of the file,
     * as written by streaming recorders, means "up to the end of the file".
     */
    private fun readWavInfo(wav: File): WavInfo = RandomAccessFile(wav, "r").use { file ->
        val header = ByteArray(12).also { file.readFully(it) }
        // The RIFF header is "RIFF", a size, then "WAVE", in 12 bytes.
        if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" || String(header, 8, 4, Charsets.US_ASCII) != "WAVE")
            throw IOException("${wav.name} is not a RIFF WAVE file")
        var fmt: ByteBuffer? = null
        val chunkHeader = ByteArray(8)
        // A chunk header needs 8 bytes; a shorter tail ends the walk.
        while (file.filePointer + 8 <= file.length()) {
            file.readFully(chunkHeader)
            val id = String(chunkHeader, 0, 4, Charsets.US_ASCII)
            // Sizes are unsigned 32-bit, so the mask reads 0xFFFFFFFF as 4294967295, not -1.
            val size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            val start = file.filePointer
            if (id == "data") {
                val format = fmt ?: throw IOException("${wav.name} has no fmt chunk before its data")
                // fmt layout: format tag at 0, channels at 2, sample rate at 4, bits per sample at
                // 14.
                val audioFormat = format.getShort(0).toInt() and 0xFFFF
                val channels = format.getShort(2).toInt()
                val bits = format.getShort(14).toInt()
                // 1 is PCM, 0xFFFE (extensible) also carries plain PCM samples.
                if ((audioFormat != 1 && audioFormat != 0xFFFE) || bits != 16 || channels < 1)
                    throw IOException("Unsupported wave format $audioFormat, $bits bits, $channels channels")
                val available = file.length() - start
                // A declared size of 0, or one larger than the rest of the file, is replaced by
                // what remains.
                return@use WavInfo(format.getInt(4), channels, start, if (size in 1..available) size else available)
            }
            if (id == "fmt ") {
                if (size < 16) throw IOException("Bad fmt chunk in ${wav.name}")
                // Only the first 16 bytes are kept; any extension is skipped by the seek below.
                fmt = ByteBuffer.wrap(ByteArray(16).also { file.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            }
            // Chunks are padded to an even size.
            file.seek(start + size + (size and 1))
        }
        throw IOException("${wav.name} has no data chunk")
    }

    /**
     * Returns less than length only when the stream ends first.
     */
    private fun readFully(input: InputStream, buffer: ByteArray, length: Int): Int {
        var total = 0
        while (total < length) {
            val read = input.read(buffer, total, length - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    private companion object {
        const val BIT_RATE = 128000
        /**
         * 16 KiB, e.g. 4096 stereo frames.
         */
        const val MAX_INPUT_SIZE = 16 * 1024
        const val TIMEOUT_US = 10000L
    }
}
