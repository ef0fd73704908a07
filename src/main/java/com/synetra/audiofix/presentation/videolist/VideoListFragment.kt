/*
 * Shows the device's videos in a grid and asks the view model to load them only when every
 * permission in PERMISSIONS is granted. The adapter is built first, then attached to the
 * RecyclerView, and then the view model's LiveData is observed, so each list the view model posts
 * reaches the adapter. A load is requested both when the view is created and on each resume.
 */
package com.synetra.audiofix.presentation.videolist

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.synetra.audiofix.R
import com.synetra.audiofix.domain.utils.PERMISSIONS
import com.synetra.audiofix.presentation.adapter.videolist.VideoListAdapter
import com.synetra.audiofix.presentation.base.BaseVideoListFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

class VideoListFragment : BaseVideoListFragment(R.layout.fragment_video_list) {
    private val viewModel: VideoListViewModel by viewModel()
    private lateinit var videoListAdapter: VideoListAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setAdapter must run before setRecyclerView, which reads the lateinit adapter; in the
        // other order the read throws UninitializedPropertyAccessException.
        setAdapter()
        setRecyclerView()
        observeVideoList()

        if (allPermissionsGranted())
            viewModel.requestVideoList()
    }

    /**
     * True only when every entry of PERMISSIONS is granted; if PERMISSIONS were empty, all would
     * return true.
     */
    private fun allPermissionsGranted() = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }

    private fun setRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = gridLayoutManager
            adapter = videoListAdapter
        }
    }

    private fun setAdapter() {
        videoListAdapter = VideoListAdapter(::onVideoSelected, ::showNameDialog)
    }

    private fun observeVideoList() {
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed; null
        // values are ignored and leave the adapter's current data in place.
        viewModel.videoListLiveData.observe(viewLifecycleOwner, Observer {
            if (it != null)
                videoListAdapter.attachData(it)
        })
    }

    override fun onResume() {
        super.onResume()
        // Checking again on resume lets the list load after permission is granted while this
        // fragment was paused, and refreshes it on each return.
        if (allPermissionsGranted())
            viewModel.requestVideoList()
    }
}
