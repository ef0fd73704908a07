/*
 * Feeds a list of VideoFile items into a RecyclerView. attachData swaps in the whole list, and
 * each row gets a VideoListViewHolder built with the two callbacks passed to the constructor.
 * Binding then hands that holder the VideoFile at its position.
 */
package com.synetra.audiofix.presentation.adapter.videolist

import android.net.Uri
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.synetra.audiofix.R
import com.synetra.audiofix.utils.inflate
import com.synetra.audiofix.domain.model.VideoFile

class VideoListAdapter(
    private val clickListener: (Uri?) -> Unit,
    private val longClickListener: (String?) -> Boolean
) : RecyclerView.Adapter<VideoListViewHolder>() {

    private var videoList: List<VideoFile> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListViewHolder {
        return VideoListViewHolder(
            parent.inflate(R.layout.video_list_item),
            clickListener,
            longClickListener
        )
    }

    override fun getItemCount() = videoList.size

    override fun onBindViewHolder(holder: VideoListViewHolder, position: Int) {
        holder.bind(videoList[position])
    }

    /**
     * Replaces the list reference outright and redraws every row, because no per-item change is
     * worked out.
     */
    fun attachData(videoList: List<VideoFile>) {
        this.videoList = videoList
        notifyDataSetChanged()
    }

}
