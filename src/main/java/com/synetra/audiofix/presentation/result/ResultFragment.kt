/*
 * Shows the outcome of an export: the saved file path, a share button when sharing is enabled, and
 * links to a website and to sharing the store listing. ResultViewModel is obtained with Koin's
 * sharedViewModel, so it is scoped to the activity and its values are set outside this screen. The
 * path is read once directly and then kept current through an observer. The options menu's restart
 * item pops two back-stack entries.
 */
package com.synetra.audiofix.presentation.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.synetra.audiofix.R
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.show
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ResultFragment :
    Fragment(R.layout.fragment_result) {

    private val viewModel by sharedViewModel<ResultViewModel>()

    private lateinit var localStorage: CommonSharedPreference

    // region lifecycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called. The
        // layout itself is inflated from the constructor argument.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        observeResult()
        localStorage = CommonSharedPreference(requireContext())
        // This runs on every view creation, including recreation after a configuration change.
        localStorage.setFirstTimerExporterFalse()
        requireView().findViewById<TextView>(R.id.textView_future_moments).click {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"))
            startActivity(browserIntent)
        }
        requireView().findViewById<TextView>(R.id.textView_like_our_work).click{
            val appPackageName = requireActivity().baseContext.packageName // getPackageName() from Context or Activity object
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=$appPackageName"
                )
                putExtra(Intent.EXTRA_SUBJECT, "Improve your videos with this App!")
                type = "text/plain"
            }
            startActivity(shareIntent)
        }
        // Sets the text from whatever value is already present. A value posted later through
        // setFilePath reaches the observer registered above.
        requireView().findViewById<TextView>(R.id.path).text = viewModel.filePathLiveData.value
        // The flag is nullable, so both null and false leave the share button as the layout
        // defines it.
        if (viewModel.isShareEnable == true) {
            requireView().findViewById<ImageButton>(R.id.share_button).setOnClickListener { showSharePicker() }
            requireView().findViewById<ImageButton>(R.id.share_button).show()
        }
    }

    private fun observeResult() {
        viewModel.filePathLiveData.observe(viewLifecycleOwner, Observer {
            // A null value leaves the existing text unchanged.
            if (it != null) {
                requireView().findViewById<TextView>(R.id.path).text = it
            }
        })
    }

    private fun showSharePicker() {
        // Throws IllegalStateException if no result Uri has been delivered yet.
        val resultUri = checkNotNull(viewModel.resultLiveData.value)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = viewModel.mediaTypeLiveData.value
            // Lets the receiving app read the content Uri without holding its own permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_STREAM, resultUri)
        }
        startActivity(Intent.createChooser(intent, ""))
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        inflater.inflate(
            R.menu.result, menu
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_restart -> {
                // The two calls leave both this screen and the one before it. A call with nothing
                // to pop returns false and has no effect.
                findNavController().popBackStack()
                findNavController().popBackStack()
                return super.onOptionsItemSelected(item)
            }
        }

        // Other items are reported as unhandled, so the activity or other fragments can process
        // them.
        return false
    }
    // endregion
}
