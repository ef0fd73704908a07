/*
 * Sets Glide options for the whole app. The memory cache is sized to hold five screens of images,
 * the disk cache lives in the app's internal cache directory, and every request uses the AUTOMATIC
 * disk strategy by default.
 */
package com.synetra.audiofix

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

class ApplicationGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setMemoryCache(LruResourceCache(getMemSize(context).toLong()))
        // The size is given in bytes: 250 MiB, which is 262,144,000.
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, "appResources", 250L * 1024 * 1024))
        builder.setDefaultRequestOptions(
                RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
    }

    /**
     * The calculator works out a byte count from the device and screen, and that count becomes the
     * LRU memory cache limit.
     */
    private fun getMemSize(context: Context): Int {
        val builder = MemorySizeCalculator.Builder(context)
        builder.setMemoryCacheScreens(5f)
        return builder.build().memoryCacheSize
    }
}
