/*
 * Starts MainActivity from the app's launch intent and waits for rows in the first tab. It then
 * draws the window into a 540x960 bitmap and saves that bitmap as a PNG.
 */
package com.midatec.whatsappstickers

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import stubs.WhatsApp

/**
 * The start (README): runs the app as a phone would, with the stand-ins from stubs/, and writes a
 * picture of the screen to target/phone.png. It asserts nothing; the test command does not run it.
 */
class PhoneStart : Telefone() {
    @Test
    fun start() {
        WhatsApp.install(app)
        // Throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val first = main.supportFragmentManager.fragments.filterIsInstance<OneFragment>().first()
        ate { linhas(main, first.rcv!!).isNotEmpty() }
        var vezes = 0
        // The counter makes the condition true only on its 52nd evaluation.
        ate { vezes++ > 50 } // the previews arrive
        linhas(main, first.rcv!!)
        val picture = Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888)
        main.window.decorView.draw(Canvas(picture))
        File("target/phone.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/phone.png")
    }
}
