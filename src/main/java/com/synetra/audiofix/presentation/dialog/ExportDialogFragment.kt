/*
 * Shows a bottom sheet with three export choices and reports the picked one through typeCallback.
 * Each button maps to one ExportType and routes through onButtonTapped, which calls the callback
 * and then dismisses the sheet. The host has to set the callback before the user taps, or the
 * choice only closes the sheet.
 */
package com.synetra.audiofix.presentation.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synetra.audiofix.R
import com.synetra.audiofix.utils.click
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ExportDialogFragment : BottomSheetDialogFragment() {

    enum class ExportType {
        ORIGINAL,
        SHARE,
        AUDIO
    }

    /**
     * Set by the host after creating the fragment; while null, a tap still dismisses the sheet but
     * reports nothing.
     */
    var typeCallback : ((ExportType) -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.content_bottom_sheet, container, false
        )

        val originalButton = view.findViewById<TextView>(R.id.bottom_sheet_original)
        val shareButton = view.findViewById<TextView>(R.id.bottom_sheet_share)
        val audioButton = view.findViewById<TextView>(R.id.bottom_sheet_audio_extract)

        // Each handler is registered through the project's click helper and passes a fixed type,
        // so the buttons differ only in the enum value sent.
        originalButton.click {
            onButtonTapped(ExportType.ORIGINAL)
        }

        shareButton.click {
            onButtonTapped(ExportType.SHARE)
        }

        audioButton.click {
            onButtonTapped(ExportType.AUDIO)
        }

        return view
    }

    private fun onButtonTapped(type: ExportType) {
        // The callback runs before dismiss, so the host gets the choice while the sheet is still
        // attached.
        typeCallback?.invoke(type)
        dismiss()
    }

    interface ButtonActionListener {
        fun tappedButtonType(type: ExportType)
    }

}
