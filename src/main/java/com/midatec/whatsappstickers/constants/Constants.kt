/*
 * Holds the package name that the content provider authority is built from.
 */
package com.midatec.whatsappstickers.constants

object Constants {
    /** The app's package name, sent to the sticker servers as the `app` value. */
    const val packageapp = "com.midatec.whatsappstickers"
}
