/*
 * Sets up the main screen: a ViewPager whose page titles come from the abas string array, and a
 * search box that sends the submitted text to SearchActivity. It inherits the download flow of
 * AddStickerPackActivity, so rows inside its tabs can call baixar. It also holds the converter
 * flag that this flow shares between threads.
 */
package com.midatec.whatsappstickers

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity

/** The launcher: the four tabs of packs and a search box that opens SearchActivity. */
class MainActivity : AddStickerPackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val titulos = resources.getStringArray(R.array.abas)
        val pager: ViewPager = findViewById(R.id.pager)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = titulos.size

            // Every position past 2 gives Premium, so an abas array longer than four entries shows
            // several Premium pages.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> OneFragment()
                1 -> Memes2Fragment()
                2 -> MemesFragment()
                else -> Premium()
            }

            override fun getPageTitle(position: Int): CharSequence = titulos[position]
        }

        val busca: SearchView = findViewById(R.id.busca)
        busca.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The query goes to SearchActivity as the "busca" extra; returning true tells the
            // SearchView that the submit is handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                startActivity(Intent(this@MainActivity, SearchActivity::class.java).putExtra("busca", query))
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean = false
        })
    }

    companion object {
        /** "sim" when the pack being downloaded has its stickers converted from temp/. */
        var converter = "sim"
    }
}
