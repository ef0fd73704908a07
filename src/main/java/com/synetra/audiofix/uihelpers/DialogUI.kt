/*
 * Builds and shows three AlertDialogs from a Context: a newsletter prompt whose subscribe action
 * comes from the caller, a styled rating prompt that opens the store page, and a plain message
 * box. Each method creates, configures and shows its dialog in one call. Every dialog can also be
 * closed by touching outside it.
 */
package com.synetra.audiofix.uihelpers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.synetra.audiofix.R

object DialogUI {
    fun NewsLetterDialog(c: Context, positiveListener: DialogInterface.OnClickListener){
        val builder = AlertDialog.Builder(c)
        builder.setView(R.layout.content_newsletter)
        builder.setPositiveButton(c.getString(R.string.newsletter_button_subscribe), positiveListener)
        // The skip button only dismisses the dialog, so any subscribe work is left entirely to
        // positiveListener.
        builder.setNegativeButton(c.getString(R.string.newsletter_button_skip)) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun RateUsDialog(c: Context){
        // The layout is inflated with no parent, and its message text is formatted with the app
        // name as the argument.
        val view = LayoutInflater.from(c).inflate(R.layout.content_rateus, null, false)
                .apply { findViewById<TextView>(R.id.rateus_msg_textview).apply {
                    text = c.getString(R.string.rateus_text_content, c.getString(R.string.app_name))
                }
            }

        val builder = AlertDialog.Builder(c, R.style.AppTheme_DialogStyle).apply {
            setTitle(R.string.rateus_title)
            setView(view)
            setPositiveButton(c.getString(R.string.rateus_positive_button),
                    DialogInterface.OnClickListener { dialog, _ ->
                        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.getString(R.string.PlayStoreUrl, c.packageName))))
                        dialog.dismiss()
                    })
            setNegativeButton(c.getString(R.string.rateus_negative_button)){dialog, which -> dialog.dismiss()}
        }

        val dialog = builder.create().apply {
            // Dialog buttons exist only once the dialog is shown, so the positive button is
            // restyled in the show listener rather than right after create().
            setOnShowListener {
                (getButton(AlertDialog.BUTTON_POSITIVE)).apply {
                    setTextColor(Color.WHITE)
                    background = ContextCompat.getDrawable(c, R.drawable.alert_positive_button_drawable)
                    invalidate()
                    // Focus is moved onto the positive button so it becomes the default target for
                    // keyboard or remote input.
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                }
            }
            setCanceledOnTouchOutside(true)
        }
        dialog.show()
    }

    fun showInfoDialog(context: Context, info: String) {
        val builder = AlertDialog.Builder(context).apply {
            setMessage(info)
            // A null listener still closes the dialog on OK, because AlertDialog buttons dismiss
            // it after a click.
            setPositiveButton(android.R.string.ok, null)
        }

        val dialog = builder.create().apply {
            setCanceledOnTouchOutside(true)
        }
        dialog.show()
    }
}
