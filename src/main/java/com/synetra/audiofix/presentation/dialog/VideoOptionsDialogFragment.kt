/*
 * Builds an alert dialog of file options for an exported audio or video item and hands the picked
 * FileOption to optionCallback. newInstance stores the export type in the arguments, and
 * onCreateDialog reads it back to hide the rows that don't apply. Every row click goes through
 * execute, which calls the callback and then dismisses the dialog. Both showing and dismissing
 * allow state loss, so they can run after the host has saved its state.
 */
package com.synetra.audiofix.presentation.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.synetra.audiofix.R
import com.synetra.audiofix.utils.FileOption

class VideoOptionsDialogFragment : AppCompatDialogFragment() {

    companion object {

        /**
         * Values for the export type argument; onCreateDialog treats any value other than AUDIO
         * like VIDEO.
         */
        const val AUDIO = 0
        const val VIDEO = 1

        private const val ARG_EXPORT_TYPE = "arg_export_type"
        const val TAG = "VideoOptionsDialogFragment"

        fun newInstance(type: Int): VideoOptionsDialogFragment =
            VideoOptionsDialogFragment().apply {
                arguments = bundleOf(ARG_EXPORT_TYPE to type)
            }
    }

    var optionCallback: ((FileOption) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // requireArguments throws IllegalStateException when the fragment was built without
        // newInstance.
        val exportType = requireArguments().getInt(ARG_EXPORT_TYPE)

        // No parent is passed because the AlertDialog supplies the container when the view is set.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_file_options, null)
        view.findViewById<View>(R.id.audiofix).visibility = View.GONE

        // For AUDIO, save and audiomaster stay visible; for VIDEO or any other value, save, reverb
        // and videomaster stay visible.
        if (exportType == AUDIO) {
            view.findViewById<View>(R.id.reverb).visibility = View.GONE
            view.findViewById<View>(R.id.videomaster).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.audiomaster).visibility = View.GONE
        }
        view.findViewById<View>(R.id.save).setOnClickListener {
            execute(FileOption.SAVE)
        }

        view.findViewById<View>(R.id.audiofix).setOnClickListener {
            execute(FileOption.AUDIO_FIX)
        }

        view.findViewById<View>(R.id.reverb).setOnClickListener {
            execute(FileOption.VIDEO_VERB)
        }

        view.findViewById<View>(R.id.videomaster).setOnClickListener {
            execute(FileOption.VIDEO_MASTER)
        }

        view.findViewById<View>(R.id.audiomaster).setOnClickListener {
            execute(FileOption.AUDIO_MASTER)
        }

        // The cancel button has a null listener, so it closes the dialog without calling
        // optionCallback.
        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * This overrides the base show to commit with state loss allowed. An IllegalStateException
     * from the transaction is caught, and the dialog is then not added.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.beginTransaction()
                .add(this, tag)
                .commitAllowingStateLoss()
        } catch (exc: IllegalStateException) {
        }
    }

    private fun execute(option: FileOption) {
        optionCallback?.invoke(option)
        dismissAllowingStateLoss()
    }
}
