/*
 * Shows a bottom sheet with three export choices and reports the one tapped to a listener that the
 * caller supplies. onCreateView binds each of the three text views to one ExportType. A tap passes
 * that type to the listener and then closes the sheet.
 */
package com.synetra.audiofix.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.synetra.audiofix.R
import com.synetra.audiofix.utils.click
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ExportDialogFragment : BottomSheetDialogFragment() {

    /**
     * Must be set through setButtonActionListener before the user taps a choice. If it is still
     * unset at the first tap, the lateinit access throws.
     */
    private lateinit var buttonActionListener: ButtonActionListener

    fun setButtonActionListener(listener: ButtonActionListener) {
        this.buttonActionListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_bottom_sheet, container, false)
        val buttonOriginal  = view.findViewById<TextView>(R.id.bottom_sheet_original)
        buttonOriginal click { onButtonTapped(ExportType.ORIGINAL) }
        val buttonShare = view.findViewById<TextView>(R.id.bottom_sheet_share)
        buttonShare click { onButtonTapped(ExportType.SHARE) }
        val buttonAudioExtract = view.findViewById<TextView>(R.id.bottom_sheet_audio_extract)
        buttonAudioExtract click { onButtonTapped(ExportType.AUDIO) }
       return view
   }

    enum class ExportType {
        ORIGINAL,
        SHARE,
        AUDIO
    }

    interface ButtonActionListener {
        fun tappedButtonType(type: ExportType)
    }

    /**
     * Calls the listener first and then dismisses, so each tap reports exactly one type and closes
     * the sheet.
     */
    private fun onButtonTapped(type: ExportType) {
        buttonActionListener.tappedButtonType(type)
        this.dismiss()
    }
}
