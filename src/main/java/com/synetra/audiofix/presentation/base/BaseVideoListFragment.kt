/*
 * Base for fragments that list videos. It adds an import menu whose action opens the gallery,
 * supplies a three-column vertical grid, and offers handlers for adapter taps and long presses.
 * When hosted by a BaseActivity, sharedViewModel resolves to the same PlayerViewModel, so a tapped
 * URI is stored there before navigating to the player.
 */
package com.synetra.audiofix.presentation.base

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synetra.audiofix.R
import com.synetra.audiofix.presentation.player.PlayerViewModel
import com.synetra.audiofix.utils.DialogUI
import com.synetra.audiofix.utils.FileUtil
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class BaseVideoListFragment(layoutId: Int) : Fragment(layoutId) {

    // Inject ViewModel
    private val viewModel: PlayerViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are
        // never called.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The getter builds a new GridLayoutManager on every read, so each RecyclerView gets its own
     * instance; one instance cannot serve two lists.
     */
    protected val gridLayoutManager: RecyclerView.LayoutManager
        get() = GridLayoutManager(requireContext(), 3).apply {
            orientation = GridLayoutManager.VERTICAL
        }

    fun onVideoSelected(videoUri: Uri?) {
        viewModel.setVideoUri(videoUri)
        findNavController().navigate(R.id.player_fragment)
    }

    /**
     * Returns true, so when this is used as a long-click handler, the press counts as consumed.
     */
    fun showNameDialog(name: String?): Boolean {
        DialogUI.showInfoDialog(requireContext(), name)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.main_import, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_import ->
            { FileUtil.openGallery(requireActivity())
                true }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
