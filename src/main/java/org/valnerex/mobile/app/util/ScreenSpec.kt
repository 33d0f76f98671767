package org.valnerex.mobile.app.util

import org.valnerex.mobile.app.App

/** The size class of the device's screen. */
class ScreenSpec {
    /** A narrow screen: popups take the width of their content there. */
    fun isCompact(): Boolean = App.instance.resources.configuration.screenWidthDp < 360
}
