/*
 * A six-band equalizer panel that inflates its own layout and mirrors one EqSettings object across
 * level sliders, on/off icons, frequency labels and Q labels. Each change from a view handler
 * mutates that shared eqSettings instance in place and then calls updateEqSettings, which hands
 * the instance to listener. A single drawer holds one frequency slider and one Q slider. Tapping a
 * band's frequency label re-binds both drawer sliders to that band. Callers construct the view,
 * call setupEqViews to wire the handlers, and can then use setEQDefaultValues to reset and
 * setEQActiveNonActive to lock or unlock the bands.
 */
package com.synetra.audiofix.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.model.EqSettings
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.hide
import com.synetra.audiofix.utils.show
import com.synetra.audiofix.utils.visible
import kotlinx.android.synthetic.main.layout_equalizer.view.*
import kotlin.math.roundToInt

/**
 * Extends RelativeLayout so the children of layout_equalizer attach directly to it; every child is
 * reached through the synthetic accessors, which only resolve once init has inflated the layout.
 */
class EqualizerLayout : RelativeLayout {

    /**
     * Replaced only by setEQDefaultValues and otherwise changed field by field by the handlers;
     * the private setter stops outside code from swapping the instance, but the object the getter
     * returns is the same one the handlers keep writing into.
     */
    var eqSettings = EqSettings()
        private set

    /**
     * Receives eqSettings after each change; while it is null, updateEqSettings does nothing, so
     * edits still land in eqSettings but no one is told.
     */
    var listener : ((EqSettings) -> Unit)? = null

    /**
     * Each constructor ends in init, so the child views exist as soon as construction finishes,
     * whichever constructor the inflater or calling code picks.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Inflates layout_equalizer with this as the parent, attaching the children here; every
        // other method touches those children, so none of them may run before this call.
        View.inflate(context, R.layout.layout_equalizer, this)
    }

    /**
     * Locks or unlocks all six bands. Alpha fades every slider, label and icon, while active sets
     * isEnabled and isClickable on the level sliders and isClickable on the frequency labels and
     * icons. Level and Q labels only get the alpha, and unlocking does not reopen the drawer. For
     * example, passing false and 0.3f fades everything to 30% opacity, stops the sliders and
     * closes the drawer.
     */
    fun setEQActiveNonActive(active: Boolean, alpha: Float) {

        seekBar_band1.alpha = alpha
        seekBar_band2.alpha = alpha
        seekBar_band3.alpha = alpha
        seekBar_band4.alpha = alpha
        seekBar_band5.alpha = alpha
        seekBar_band6.alpha = alpha

        seekBar_band1.isClickable = active
        seekBar_band2.isClickable = active
        seekBar_band3.isClickable = active
        seekBar_band4.isClickable = active
        seekBar_band5.isClickable = active
        seekBar_band6.isClickable = active

        // On a SeekBar the enabled flag is what decides whether drags are accepted, so this is the
        // step that freezes the levels.
        seekBar_band1.isEnabled = active
        seekBar_band2.isEnabled = active
        seekBar_band3.isEnabled = active
        seekBar_band4.isEnabled = active
        seekBar_band5.isEnabled = active
        seekBar_band6.isEnabled = active

        textView_band1.alpha = alpha
        textView_band2.alpha = alpha
        textView_band3.alpha = alpha
        textView_band4.alpha = alpha
        textView_band5.alpha = alpha
        textView_band6.alpha = alpha

        textView1_band1.alpha = alpha
        textView1_band2.alpha = alpha
        textView1_band3.alpha = alpha
        textView1_band4.alpha = alpha
        textView1_band5.alpha = alpha
        textView1_band6.alpha = alpha

        // Labels and icons only lose clickability; their enabled state is left as it was.
        textView1_band1.isClickable = active
        textView1_band2.isClickable = active
        textView1_band3.isClickable = active
        textView1_band4.isClickable = active
        textView1_band5.isClickable = active
        textView1_band6.isClickable = active

        imageView_band1.alpha = alpha
        imageView_band2.alpha = alpha
        imageView_band3.alpha = alpha
        imageView_band4.alpha = alpha
        imageView_band5.alpha = alpha
        imageView_band6.alpha = alpha

        imageView_band1.isClickable = active
        imageView_band2.isClickable = active
        imageView_band3.isClickable = active
        imageView_band4.isClickable = active
        imageView_band5.isClickable = active
        imageView_band6.isClickable = active

        // Q labels are only faded, since this class attaches no handler to them.
        textViewQ_band1.alpha = alpha
        textViewQ_band2.alpha = alpha
        textViewQ_band3.alpha = alpha
        textViewQ_band4.alpha = alpha
        textViewQ_band5.alpha = alpha
        textViewQ_band6.alpha = alpha

        // The frequency/Q drawer takes no input while the bands are locked.
        if (!active) layout_drawer_eq.hide()
    }

    /**
     * Resets to a fresh EqSettings and redraws every band from it. The listener is told first with
     * the fresh object; then each level slider moves to 50, the midpoint that getConvertedEqValue
     * maps to 0.0 (50 - 50 = 0, 0 / 10 = 0.0). If setupEqViews has wired the sliders, each slider
     * that was elsewhere fires its handler, which writes 0.0 into that band's level and notifies
     * again, so one reset can produce up to seven callbacks; sliders already at 50 fire nothing.
     */
    fun setEQDefaultValues() {
        eqSettings = EqSettings()
        updateEqSettings()

        // These moves happen after eqSettings is replaced, so any handler they trigger writes into
        // the fresh object rather than the old one.
        seekBar_band1.progress = 50
        seekBar_band2.progress = 50
        seekBar_band3.progress = 50
        seekBar_band4.progress = 50
        seekBar_band5.progress = 50
        seekBar_band6.progress = 50

        // Level labels are read back after the sliders have moved, so they show whatever the
        // handlers left in eqSettings.
        textView_band1.text = eqSettings.band1Level.toString()
        textView_band2.text = eqSettings.band2Level.toString()
        textView_band3.text = eqSettings.band3Level.toString()
        textView_band4.text = eqSettings.band4Level.toString()
        textView_band5.text = eqSettings.band5Level.toString()
        textView_band6.text = eqSettings.band6Level.toString()

        // Frequencies are Floats rounded to whole numbers for display, matching the integer steps
        // of the drawer slider.
        textView1_band1.text = eqSettings.band1Freq.roundToInt().toString()
        textView1_band2.text = eqSettings.band2Freq.roundToInt().toString()
        textView1_band3.text = eqSettings.band3Freq.roundToInt().toString()
        textView1_band4.text = eqSettings.band4Freq.roundToInt().toString()
        textView1_band5.text = eqSettings.band5Freq.roundToInt().toString()
        textView1_band6.text = eqSettings.band6Freq.roundToInt().toString()

        // All six icons show custom_on; the click handlers choose the next icon from the bandNOn
        // field, not from the drawable currently shown.
        imageView_band1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))
        imageView_band2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))
        imageView_band3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))
        imageView_band4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))
        imageView_band5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))
        imageView_band6.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.custom_on))

        // The Q labels get fixed text here, while the drawer handlers build theirs from the bandNQ
        // fields with "Q=%s".
        textViewQ_band1.text = "Q=0.8"
        textViewQ_band2.text = "Q=0.8"
        textViewQ_band3.text = "Q=0.8"
        textViewQ_band4.text = "Q=0.8"
        textViewQ_band5.text = "Q=0.8"
        textViewQ_band6.text = "Q=0.8"
    }

    /**
     * Wires every handler: the band icon toggles, the level sliders and the frequency-label drawer
     * openers. Every handler ends with updateEqSettings after writing into eqSettings. A SeekBar
     * holds one change listener, so calling this again replaces the slider listeners instead of
     * adding to them.
     */
    fun setupEqViews() {
        // setPadding takes pixels, so this 45-pixel inset around each slider is not scaled for
        // screen density.
        seekBar_band1.setPadding(45,45,45,45)
        seekBar_band2.setPadding(45,45,45,45)
        seekBar_band3.setPadding(45,45,45,45)
        seekBar_band4.setPadding(45,45,45,45)
        seekBar_band5.setPadding(45,45,45,45)
        seekBar_band6.setPadding(45,45,45,45)

        // Flips band 1: the icon and band1On are switched together, then the listener is notified.
        // The !! makes a tap throw a NullPointerException if band1On is null, so EqSettings must
        // hold a value for it. Bands 2 to 6 repeat this with their own field and icon.
        imageView_band1.click {
            if (eqSettings.band1On!!) {
                imageView_band1.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band1On = false
            } else {
                imageView_band1.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band1On = true
            }
            updateEqSettings()
        }

        imageView_band2.click {
            if (eqSettings.band2On!!) {
                imageView_band2.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band2On = false
            } else {
                imageView_band2.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band2On = true
            }
            updateEqSettings()
        }

        imageView_band3.click {
            if (eqSettings.band3On!!) {
                imageView_band3.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band3On = false
            } else {
                imageView_band3.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band3On = true
            }
            updateEqSettings()
        }

        imageView_band4.click {
            if (eqSettings.band4On!!) {
                imageView_band4.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band4On = false
            } else {
                imageView_band4.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band4On = true
            }
            updateEqSettings()
        }

        imageView_band5.click {
            if (eqSettings.band5On!!) {
                imageView_band5.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band5On = false
            } else {
                imageView_band5.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band5On = true
            }
            updateEqSettings()
        }

        imageView_band6.click {
            if (eqSettings.band6On!!) {
                imageView_band6.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_off
                    )
                )
                eqSettings.band6On = false
            } else {
                imageView_band6.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.custom_on
                    )
                )
                eqSettings.band6On = true
            }
            updateEqSettings()
        }

        // Band 1 level: progress is centred on 50 and scaled by getConvertedEqValue, so progress
        // 73 becomes 23 and then 2.3, and progress 50 gives 0.0. fromUser is ignored, so
        // programmatic moves such as the reset in setEQDefaultValues also write the level and
        // notify. Bands 2 to 6 below follow the same path.
        seekBar_band1.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band1Level = getConvertedEqValue(progresValue - 50)
                textView_band1.text = eqSettings.band1Level.toString()
                updateEqSettings()
            }

            // Drag start and stop need no handling, because every step of the drag has already
            // gone through onProgressChanged.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekBar_band2.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band2Level = getConvertedEqValue(progresValue - 50)
                textView_band2.text = eqSettings.band2Level.toString()
                updateEqSettings()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekBar_band3.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band3Level = getConvertedEqValue(progresValue - 50)
                textView_band3.text = eqSettings.band3Level.toString()
                updateEqSettings()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekBar_band4.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band4Level = getConvertedEqValue(progresValue - 50)
                textView_band4.text = eqSettings.band4Level.toString()
                updateEqSettings()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekBar_band5.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band5Level = getConvertedEqValue(progresValue - 50)
                textView_band5.text = eqSettings.band5Level.toString()
                updateEqSettings()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        seekBar_band6.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                eqSettings.band6Level = getConvertedEqValue(progresValue - 50)
                textView_band6.text = eqSettings.band6Level.toString()
                updateEqSettings()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Tapping a band's frequency label toggles the one shared drawer. If the drawer is open
        // for any band, the tap only hides it, so moving from band 2 to band 1 takes two taps.
        // When the drawer opens, both drawer sliders are bound to band 1.
        textView1_band1.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                // The old listener, which may belong to another band, is removed first. Otherwise
                // the setMax and setProgress calls below would fire it and overwrite that band's
                // frequency with this band's value, since setMax can itself lower the progress.
                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)

                // Max is set before progress because SeekBar clamps progress to the current max.
                // If band 2 had left the max at 500, a band1Freq of 800 would be cut to 500. A
                // value above 1000 is still clamped here, while the label below shows the
                // unclamped number.
                seekBar_frequency_drawer_eq.max = 1000
                seekBar_frequency_drawer_eq.progress = eqSettings.band1Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band1Freq.roundToInt().toString()

                // Frequency progress is used as the value directly, one unit per step from 0 to
                // the max, and it updates both band 1's label and the drawer readout.
                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band1.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        // The Float field is written from the integer progress, so any fraction
                        // stored in band1Freq is lost once this slider moves.
                        eqSettings.band1Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                // Same detach-then-set pattern for the Q slider; its max comes from the layout and
                // is not changed here.
                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band1Q.toString()
                // Inverse of getConvertedQValue: Q 0.8 gives (0.8 - 0.1) * 10 = 7, and progress 7
                // maps back to 0.8. A Q below 0.1 gives a negative progress, which SeekBar clamps
                // to its minimum.
                seekBar_q_drawer_eq.progress = ((eqSettings.band1Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        // The band row's Q label carries the "Q=" prefix, while the drawer readout
                        // shows the bare number.
                        eqSettings.band1Q = getConvertedQValue(progresValue)
                        textViewQ_band1.text = String.format("Q=%s", eqSettings.band1Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band1Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }

        // Band 2 opener, the same as band 1 except that the frequency slider tops out at 500.
        textView1_band2.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)

                seekBar_frequency_drawer_eq.max = 500
                seekBar_frequency_drawer_eq.progress = eqSettings.band2Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band2Freq.roundToInt().toString()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band2.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        eqSettings.band2Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band2Q.toString()
                seekBar_q_drawer_eq.progress = ((eqSettings.band2Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        eqSettings.band2Q = getConvertedQValue(progresValue)
                        textViewQ_band2.text = String.format("Q=%s", eqSettings.band2Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band2Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }

        // Band 3 opener, with the same frequency max of 1000 as band 1.
        textView1_band3.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)

                seekBar_frequency_drawer_eq.max = 1000
                seekBar_frequency_drawer_eq.progress = eqSettings.band3Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band3Freq.roundToInt().toString()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band3.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        eqSettings.band3Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band3Q.toString()
                seekBar_q_drawer_eq.progress = ((eqSettings.band3Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        eqSettings.band3Q = getConvertedQValue(progresValue)
                        textViewQ_band3.text = String.format("Q=%s", eqSettings.band3Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band3Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }

        // Band 4 opener, whose frequency range runs to 5000; the listener is again detached before
        // max and progress change.
        textView1_band4.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)
                seekBar_frequency_drawer_eq.max = 5000
                seekBar_frequency_drawer_eq.progress = eqSettings.band4Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band4Freq.roundToInt().toString()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band4.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        eqSettings.band4Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band4Q.toString()
                seekBar_q_drawer_eq.progress = ((eqSettings.band4Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        eqSettings.band4Q = getConvertedQValue(progresValue)
                        textViewQ_band4.text = String.format("Q=%s", eqSettings.band4Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band4Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }

        // Band 5 opener; bands 5 and 6 share the widest frequency range, up to 20000.
        textView1_band5.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)
                seekBar_frequency_drawer_eq.max = 20000
                seekBar_frequency_drawer_eq.progress = eqSettings.band5Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band5Freq.roundToInt().toString()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band5.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        eqSettings.band5Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band5Q.toString()
                seekBar_q_drawer_eq.progress = ((eqSettings.band5Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        eqSettings.band5Q = getConvertedQValue(progresValue)
                        textViewQ_band5.text = String.format("Q=%s", eqSettings.band5Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band5Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }

        // Band 6 opener, with the same 20000 range as band 5 and the same detach, set and
        // re-attach order.
        textView1_band6.click {

            if (layout_drawer_eq.visible()) {
                layout_drawer_eq.hide()
            } else {
                layout_drawer_eq.show()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(null)
                seekBar_frequency_drawer_eq.max = 20000
                seekBar_frequency_drawer_eq.progress = eqSettings.band6Freq.roundToInt()
                textView_frequency_drawer_eq.text = eqSettings.band6Freq.roundToInt().toString()

                seekBar_frequency_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        textView1_band6.text = progresValue.toString()
                        textView_frequency_drawer_eq.text = progresValue.toString()
                        eqSettings.band6Freq = progresValue.toFloat()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })


                seekBar_q_drawer_eq.setOnSeekBarChangeListener(null)
                textView_q_drawer_eq.text = eqSettings.band6Q.toString()
                seekBar_q_drawer_eq.progress = ((eqSettings.band6Q - 0.1f) * 10f).roundToInt()

                seekBar_q_drawer_eq.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progresValue: Int,
                        fromUser: Boolean
                    ) {
                        eqSettings.band6Q = getConvertedQValue(progresValue)
                        textViewQ_band6.text = String.format("Q=%s", eqSettings.band6Q.toString())
                        textView_q_drawer_eq.text = eqSettings.band6Q.toString()
                        updateEqSettings()
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })

            }
        }
    }

    /**
     * The single place where changes are announced. setEQDefaultValues and every handler call it
     * after changing eqSettings. It passes the very object the view keeps editing, so a listener
     * that stores the reference will see later edits as well. Being internal, it also lets other
     * code in the module force a notification.
     */
    internal fun updateEqSettings() {
        listener?.invoke(eqSettings)
    }

    // One slider step is a tenth of a unit
    private fun getConvertedEqValue(intVal: Int): Float {
        // Multiplying by 1.0 turns the Int into a Double before the division, so 23 gives 2.3
        // rather than the integer 2; the resulting range depends on the slider max, for example
        // -5.0 to 5.0 if the max is 100.
        return ((intVal*1.0)/10).toFloat()
    }

    // Progress 0 maps to Q = 0.1
    internal fun getConvertedQValue(intVal: Int): Float {
        // Uses the same Double arithmetic and then adds 0.1, so progress 7 gives 0.7 + 0.1 = 0.8,
        // and each further step raises Q by 0.1.
        return ((intVal*1.0)/10 + 0.1).toFloat()
    }
}
