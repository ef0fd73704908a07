/*
 * Fills one video row. It loads the video URI into the thumbnail with Glide and shows the date and
 * formatted duration. Taps and long presses go to callbacks that receive this video's URI and
 * display name.
 */
package com.synetra.audiofix.presentation.adapter.videolist

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.extensions.toDuration
import com.synetra.audiofix.domain.model.VideoFile
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.longClick

class VideoListViewHolder(
    itemView: View,
    private val clickListener: (Uri?) -> Unit,
    private val longClickListener: (String?) -> Boolean
) : RecyclerView.ViewHolder(itemView) {

    fun bind(video: VideoFile) = with(itemView) {
        Glide.with(this)
            .load(video.videoUri)
            .into(this.findViewById<ImageView>(R.id.videoimageView))
        this.findViewById<TextView>(R.id.videoDate).text = video.date
        this.findViewById<TextView>(R.id.videoDuration).text = video.duration?.toDuration()
        // Both listeners are set again on every bind, so a recycled holder reports the item it
        // shows now.
        this.click(){ clickListener(video.videoUri) }
        this.longClick() { longClickListener(video.displayName) }
    }
}
