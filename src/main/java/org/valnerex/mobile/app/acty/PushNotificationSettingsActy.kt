/*
 * Runs the push notification settings screen, which has a master switch (switch_1) and switches
 * for sound (switch_2) and vibration (switch_3). Each switch also sits in a row that toggles it
 * when tapped. onCreate attaches the listeners first and only then loads the stored
 * NotificationMode into the switches. Any change to a switch enables or disables the sound and
 * vibration controls and restarts a 3-second delayed hideRunnable on the app's main handler.
 * saveSettings turns the three switch states back into a mode. It saves that mode, and shows a
 * toast, only when it differs from effectTypePrev, which records the last mode loaded or saved.
 */
package org.valnerex.mobile.app.acty

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.constraintlayout.widget.ConstraintLayout
import org.valnerex.mobile.app.ui.HideRunnable
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.model.NotificationPrefs
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.util.ToastHelper

class PushNotificationSettingsActy : BaseActy() {
    val hideRunnable: Runnable by lazy {
        HideRunnable(this)
    }

    /**
     * Set from NotificationPrefs.currentMode() in onCreate; saveSettings reads it, so calling
     * saveSettings before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var effectTypePrev: NotificationPrefs.NotificationMode

    // Views already looked up, keyed by id
    var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_settings_notification_push)
        applyInsets(getViewById(R.id.layout) as ConstraintLayout)

        TitleBar(getViewById(R.id.l_title_bar) as ConstraintLayout, this).run {
            setupBack()
            hideMenuButton()
            setTitle(R.string.push_notifications)
        }

        arrayOf(
            getViewById(R.id.item_enabled) as ConstraintLayout,
            getViewById(R.id.item_sound) as ConstraintLayout,
            getViewById(R.id.item_vibration) as ConstraintLayout
        ).run {
            for (i in 0 until this.size) {
                this[i].run {

                    this.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View) {
                            v.let {
                                // Rows are matched by comparing the clicked view with the cached
                                // views, so each row toggles only its own switch. The toggle then
                                // fires that switch's change listener below.
                                if (it == getViewById(R.id.item_enabled)) {
                                    (getViewById(R.id.switch_1) as Switch).toggle()
                                } else if (it == getViewById(R.id.item_sound)) {
                                    (getViewById(R.id.switch_2) as Switch).toggle()
                                } else if (it == getViewById(R.id.item_vibration)) {
                                    (getViewById(R.id.switch_3) as Switch).toggle()
                                }
                            }
                        }
                    })
                }
            }
        }

        arrayOf(
            getViewById(R.id.switch_1) as Switch,
            getViewById(R.id.switch_2) as Switch,
            getViewById(R.id.switch_3) as Switch
        ).run {
            for (i in 0 until this.size) {
                this[i].run {

                    this.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                            // Save the settings a while after the last change
                            app().mainHandler().run handler@ {
                                // Removing before posting means only the last change counts. For
                                // example, changes at 0 s and 2 s make hideRunnable run once, at 5
                                // s.
                                this@handler.removeCallbacks(hideRunnable)
                                this@handler.postDelayed(hideRunnable, 3000)
                            }

                            if (buttonView == getViewById(R.id.switch_1)) {
                                // Turning the master switch off only disables the sound and
                                // vibration controls. Their checked states are kept, so turning it
                                // on again restores them.
                                if (isChecked) {
                                    (getViewById(R.id.item_sound) as ConstraintLayout).isEnabled = true
                                    (getViewById(R.id.item_vibration) as ConstraintLayout).isEnabled = true
                                    (getViewById(R.id.switch_2) as Switch).isEnabled = true
                                    (getViewById(R.id.switch_3) as Switch).isEnabled = true
                                }
                                else {
                                    (getViewById(R.id.item_sound) as ConstraintLayout).isEnabled = false
                                    (getViewById(R.id.item_vibration) as ConstraintLayout).isEnabled = false
                                    (getViewById(R.id.switch_2) as Switch).isEnabled = false
                                    (getViewById(R.id.switch_3) as Switch).isEnabled = false
                                }
                            } else if (buttonView == getViewById(R.id.switch_2)) {
                                // sound switch has no dependent items
                            } else if (buttonView == getViewById(R.id.switch_3)) {
                                // vibration switch has no dependent items
                            }

                        }
                    })
                }
            }
        }

        this@PushNotificationSettingsActy.run {
            // Setting isChecked below runs the change listeners attached above whenever a value
            // actually changes. This keeps the dependent controls' enabled state in line with
            // switch_1. A stored mode that matches none of the five branches leaves the switches
            // as the layout created them.
            effectTypePrev = NotificationPrefs.currentMode()
            effectTypePrev.run {
                if (this == NotificationPrefs.NotificationMode.OFF) {
                    (getViewById(R.id.switch_1) as Switch).isChecked = false
                    (getViewById(R.id.switch_2) as Switch).isChecked = false
                    (getViewById(R.id.switch_3) as Switch).isChecked = false
                }
                else if (this == NotificationPrefs.NotificationMode.MUTE) {
                    (getViewById(R.id.switch_1) as Switch).isChecked = true
                    (getViewById(R.id.switch_2) as Switch).isChecked = false
                    (getViewById(R.id.switch_3) as Switch).isChecked = false
                }
                else if (this == NotificationPrefs.NotificationMode.SOUND) {
                    (getViewById(R.id.switch_1) as Switch).isChecked = true
                    (getViewById(R.id.switch_2) as Switch).isChecked = true
                    (getViewById(R.id.switch_3) as Switch).isChecked = false
                }
                else if (this == NotificationPrefs.NotificationMode.VIBRATION) {
                    (getViewById(R.id.switch_1) as Switch).isChecked = true
                    (getViewById(R.id.switch_2) as Switch).isChecked = false
                    (getViewById(R.id.switch_3) as Switch).isChecked = true
                }
                else if (this == NotificationPrefs.NotificationMode.SOUND_VIBRATION) {
                    (getViewById(R.id.switch_1) as Switch).isChecked = true
                    (getViewById(R.id.switch_2) as Switch).isChecked = true
                    (getViewById(R.id.switch_3) as Switch).isChecked = true
                }

            }


        }

        // Cancels the hideRunnable that the initial isChecked assignments may have posted, so
        // loading the stored mode does not count as a user change.
        app().mainHandler().removeCallbacks(hideRunnable)
    }

    /**
     * Same per-instance view cache as in the currency screen: a found view is returned from the
     * map afterwards, while a null lookup is retried on every call.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    companion object : ActivityLauncher {
        // Stores the mode chosen by the switches when it differs from the previous one
        @JvmStatic
        fun saveSettings(acty: PushNotificationSettingsActy) {
            NotificationPrefs.run {

                val settings: NotificationPrefs.NotificationMode

                // The master switch decides first. If it is off, the result is OFF whatever the
                // other two show. If it is on, sound and vibration choose among four modes. For
                // example, on/off/on gives VIBRATION, and on/off/off gives MUTE.
                settings = if ((acty.getViewById(R.id.switch_1) as Switch).isChecked) {
                    if ((acty.getViewById(R.id.switch_2) as Switch).isChecked) {
                        if ((acty.getViewById(R.id.switch_3) as Switch).isChecked) {
                            NotificationPrefs.NotificationMode.SOUND_VIBRATION
                        } else {
                            NotificationPrefs.NotificationMode.SOUND
                        }
                    } else {
                        if ((acty.getViewById(R.id.switch_3) as Switch).isChecked) {
                            NotificationPrefs.NotificationMode.VIBRATION
                        } else {
                            NotificationPrefs.NotificationMode.MUTE
                        }
                    }
                } else {
                    NotificationPrefs.NotificationMode.OFF
                }

                // Modes are compared by value(). Updating effectTypePrev after saving means
                // repeated calls with unchanged switches save and show the toast only once.
                if (settings.value() != acty.effectTypePrev.value()) {
                    saveMode(settings)
                    acty.effectTypePrev = settings

                    acty.run {
                        ToastHelper.show(this, this.getString(R.string.change_saved))
                    }
                }
            }
        }
    }
}
