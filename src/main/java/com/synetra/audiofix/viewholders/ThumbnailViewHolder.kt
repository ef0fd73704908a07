/*
 * Holds the thumbnail image, duration and date views of one list row, found once when the holder
 * is built, and passes taps and long presses on the row to the given callbacks with the row's
 * position.
 */
package com.synetra.audiofix.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.synetra.audiofix.R
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.longClick

class ThumbnailViewHolder(itemView: View,
                          private val clickListener: (Int) -> Unit,
                          private val longClickListener:(Int) -> Boolean
):
    RecyclerView.ViewHolder(itemView)
{
    var videoImageView: ImageView
    var videoDuration: TextView
    var videoDate: TextView

    init {
        videoImageView=itemView.findViewById(R.id.videoimageView)
        videoDuration=itemView.findViewById(R.id.videoduration)
        videoDate=itemView.findViewById(R.id.videodate)
        // The position is read inside the lambda, so each event gets the row's current position
        // rather than the one at construction.
        itemView.click { clickListener(adapterPosition) }
        itemView.longClick { longClickListener(adapterPosition) }
    }
}
