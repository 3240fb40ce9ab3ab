/*
 * Base for every test: one setup starts the sticker servers once per JVM, resets their switches
 * and records together with WhatsApp's accepted packs, and registers Picasso's provider. The
 * helpers drive the app as a phone would. ate runs the main looper until a condition holds, linhas
 * lays the screen out so the lists bind their rows, and aba switches tabs and waits for rows.
 * baixar and arrastar tap and drag. Tests call aba or linhas after anything that changes a list,
 * because rows exist only after a layout pass.
 */
package com.midatec.whatsappstickers

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StickerServers
import stubs.WhatsApp

/** What every test runs on: a phone with the stand-in sticker servers reachable. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Telefone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun telefone() {
        // start is idempotent, but the switches and records live in objects that outlast each
        // test, so they are reset here.
        StickerServers.start()
        StickerServers.offline = false
        StickerServers.erros = 0
        StickerServers.served.clear()
        WhatsApp.accepted.clear()
        // The provider is registered by hand so that Picasso has a context when the rows load
        // images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, app.packageName + ".com.squareup.picasso")
        // With checks on, starting an activity that the manifest does not declare throws instead
        // of passing silently.
        shadowOf(app).checkActivities(true)
    }

    /** Runs the main looper (where the replies arrive) until cond holds. */
    fun ate(cond: () -> Boolean) {
        var vezes = 0
        while (!cond()) {
            // The limit is 500 rounds, which is 50 seconds of looper time and about 10 seconds of
            // real sleep.
            check(vezes++ < 500) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives the network threads time to deliver replies onto the looper.
            Thread.sleep(20)
        }
    }

    /** Lays the screen out, as a phone does before rows are bound, and returns the list's rows. */
    fun linhas(activity: Activity, lista: RecyclerView): List<View> {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY))
        // A RecyclerView creates rows only when laid out, so only the rows that fit 540 by 960
        // pixels are returned.
        decor.layout(0, 0, 540, 960)
        return (0 until lista.childCount).map { lista.getChildAt(it) }
    }

    /** MainActivity, started through the launcher intent. */
    fun abrirMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()

    /** Shows tab pos of MainActivity and returns its fragment once it has rows. */
    fun aba(main: MainActivity, pos: Int): Fragment {
        main.findViewById<ViewPager>(R.id.pager).currentItem = pos
        // FragmentPagerAdapter tags the fragments it adds this way; the lookup is repeated each
        // round because the fragment may not exist yet.
        val fragment = { main.supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos) }
        // The view is checked first because lista calls requireView, which throws before the view
        // exists.
        ate { fragment()?.view != null && linhas(main, lista(fragment()!!)).isNotEmpty() }
        return fragment()!!
    }

    fun lista(fragment: Fragment): RecyclerView = fragment.requireView().findViewById(R.id.recyclerView)

    fun nomes(linhas: List<View>) = linhas.map { it.findViewById<TextView>(R.id.textView).text.toString() }

    /** Taps the row's download control and waits until the app asks WhatsApp to add the pack. */
    fun baixar(activity: Activity, linha: View) {
        linha.findViewById<View>(R.id.tbaixar).performClick()
        // Peeking leaves the started intent in place for WhatsApp.handle to take.
        ate { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    /** A finger drags the list up and lets go, as at the end of a scroll. */
    fun arrastar(lista: RecyclerView) {
        val t = SystemClock.uptimeMillis()
        for ((i, acao) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // The finger goes down at y 700 and lifts at 250, 10 ms apart per event, so the list
            // scrolls forward by up to 450 pixels.
            lista.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, acao, 100f, 700f - i * 150, 0))
        }
    }
}
