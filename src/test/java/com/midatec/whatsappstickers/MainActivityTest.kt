/*
 * Checks that the launcher opens MainActivity with four titled tabs, each a different fragment
 * class, and that submitting a search query starts SearchActivity carrying the query.
 */
package com.midatec.whatsappstickers

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : Telefone() {
    @Test
    fun launcherShowsFourTabsAndSearchOpensSearchActivity() {
        // The app's launcher entry must resolve to MainActivity, the way the other tests open it
        // too.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val tabs = main.findViewById<ViewPager>(R.id.pager).adapter as FragmentPagerAdapter
        assertEquals(listOf("Animated", "Static", "Memes", "Premium"), (0 until tabs.count).map { tabs.getPageTitle(it) })
        assertEquals(listOf(OneFragment::class, Memes2Fragment::class, MemesFragment::class, Premium::class),
            (0 until tabs.count).map { tabs.getItem(it)::class })

        // Passing true submits the query; because Telefone turns on activity checks, the start
        // fails unless SearchActivity is declared in the manifest.
        main.findViewById<SearchView>(R.id.busca).setQuery("cats", true)
        val search = shadowOf(main).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("cats", search.getStringExtra("busca"))
    }
}
