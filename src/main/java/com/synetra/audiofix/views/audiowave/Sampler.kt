package com.synetra.audiofix.views.audiowave

internal object Sampler {
    /**
     * Reduce PCM [data] size down to [targetSize] using an average PCM value algorithm, note that
     * this method operates in a background thread ([SAMPLER_THREAD]) and returns in main thread
     *
     * @param data PCM audio bytes
     *
     * @param targetSize new resized PCM array size
     */
    fun downSampleAsync(data: ByteArray, targetSize: Int, answer: (ByteArray) -> Unit) {
        SAMPLER_THREAD.submit {
            val downSampled = downSample(data, targetSize)
            MAIN_THREAD.post { answer(downSampled) }
        }
    }

    /**
     * Same as [downSampleAsync] but in Synchronized way
     */
    fun downSample(data: ByteArray, targetSize: Int): ByteArray {
        // Step between sampled input indices, a tenth of the bucket width and never below 1.
        // Example: 10000 bytes into 100 gives 10000/100/10 = 10, so every tenth byte is read.
        val sampleStep = Math
            .floor(data.size / targetSize / 10.0)
            .coerceAtLeast(1.0)
            .toInt()

        // data already fits: copy it into the result
        if (targetSize >= data.size) {
            return ByteArray(targetSize).paste(data)
        }

        val result = ByteArray(targetSize)

        var bi = 0
        var acum = 0f
        var count = 0f

        // the range ends at data.size so the last bucket gets flushed
        for (i in (0 until data.size step sampleStep) + data.size) {
            // Bucket that input index i maps to; the Long product keeps i * targetSize from
            // overflowing Int on large inputs.
            val toBi = ((i.toLong() * targetSize) / data.size).toInt()
            if (bi != toBi) {
                // The bucket is written on the first index of the next one, and that index is
                // then added to the new bucket; the closing index data.size only flushes.
                result[bi] = (acum / count).toInt().toByte()
                bi = toBi
                acum = 0f
                count = 0f
                if (i == data.size) continue
            }

            // Magnitude only, so the averages lie in 0..127.
            acum += data[i].abs
            count += 1
        }

        return result
    }
}
