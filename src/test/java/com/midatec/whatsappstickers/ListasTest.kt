/*
 * Checks the sticker lists against the local sticker servers. The animated and static tabs load
 * packs a page at a time as the list is dragged to its end, while the memes and premium tabs hold
 * every pack at once. Search shows only the matching packs, a tapped row opens its details, and an
 * unreachable server or a search with no match leaves the list empty. Each test starts from
 * Telefone's setup: the server is back online, no errors are pending and no requests are recorded,
 * so the checks on served see only this test's requests.
 */
package com.midatec.whatsappstickers

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StickerServers

class ListasTest : Telefone() {
    /**
     * Names of the served packs in served order, kept to one type; a null type keeps every pack.
     */
    private fun packs(type: String?) =
        StickerServers.packs.filter { type == null || it.getString("type") == type }.map { it.getString("name") }

    /**
     * A paged tab shows the first page, and at the list's end asks from the count it holds; a page
     * that fails is asked for again.
     */
    private fun pagina(pos: Int, host: String, type: String) {
        val main = abrirMain()
        val lista = lista(aba(main, pos))
        val primeira = linhas(main, lista)
        // With PAGE = 2 the first page is the first two packs of the tab's type, and each row
        // shows that pack's name and publisher.
        assertEquals(packs(type).take(StickerServers.PAGE), nomes(primeira))
        assertEquals(StickerServers.packs.filter { it.getString("type") == type }.take(StickerServers.PAGE)
            .map { it.getString("publisher") }, primeira.map { it.findViewById<TextView>(R.id.textView2).text.toString() })

        StickerServers.offline = true
        arrastar(lista)
        var vezes = 0
        // vezes passes 10 only on ate's twelfth check, so the looper runs eleven rounds while
        // every request for the next page is dropped.
        ate { vezes++ > 10 }
        StickerServers.offline = false
        // Nothing drags again here, so the list must ask for the failed page by itself once the
        // server answers again.
        ate { linhas(main, lista).size == packs(type).size }
        assertEquals(packs(type), nomes(linhas(main, lista)))
        // The second page is asked from the count already held (i=2), on the tab's own host and
        // with its type.
        assertTrue(StickerServers.served.toString(), StickerServers.served.any {
            it.startsWith("$host/figurinhas/?i=${StickerServers.PAGE}&") && "type=$type" in it
        })

        // an error status for the page after the last leaves the list's end able to ask again
        StickerServers.erros = 1
        // Drags go on until two requests from the full count are recorded, which happens only if
        // the list asks again after the error status.
        ate { arrastar(lista); StickerServers.served.count { "?i=${packs(type).size}&" in it } == 2 }
    }

    @Test
    fun animatedTabPages() = pagina(0, "new.stickers.example", "animated")

    @Test
    fun staticTabPages() = pagina(1, "api.figurinhas.example", "static")

    @Test
    fun memesAndPremiumTabsShowEveryPack() {
        val main = abrirMain()
        for (pos in 2..3) {
            val lista = lista(aba(main, pos))
            // These tabs are not paged, so the adapter holds every pack even though only some rows
            // are laid out.
            assertEquals(packs(null).size, lista.adapter!!.itemCount)
            val linhas = linhas(main, lista)
            // Only the rows that fit the 960-pixel screen exist, so they are compared with that
            // many leading packs.
            assertEquals(packs(null).take(linhas.size), nomes(linhas))
        }
    }

    @Test
    fun searchShowsJustMatchingPacks() {
        val busca = Robolectric.buildActivity(SearchActivity::class.java,
            android.content.Intent(app, SearchActivity::class.java).putExtra("busca", "bruno")).setup().get()
        ate { busca.rcv!!.adapter!!.itemCount > 0 }
        assertEquals(listOf("Dance moves", "Classic memes"), nomes(linhas(busca, busca.rcv!!)))
    }

    @Test
    fun tappingRowOpensDetails() {
        val main = abrirMain()
        linhas(main, lista(aba(main, 0)))[1].findViewById<View>(R.id.lna).performClick()
        // The click only records the started intent, so the details screen is built from that
        // intent here.
        val detalhes = Robolectric.buildActivity(DetalhesBaixadosActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        val pack = StickerServers.packs[1]
        assertEquals(pack.getString("name"), detalhes.findViewById<TextView>(R.id.nome).text.toString())
        val imagens = detalhes.findViewById<LinearLayout>(R.id.stickers)
        // Only ImageView children count, so other views in the strip do not change the total.
        assertEquals(pack.getJSONArray("stickers").length(),
            (0 until imagens.childCount).count { imagens.getChildAt(it) is ImageView })
    }

    @Test
    fun unreachableServerAndEmptySearch() {
        StickerServers.offline = true
        val main = abrirMain()
        var vezes = 0
        // vezes passes 30 on the thirty-second check, so the looper runs thirty-one rounds with
        // every connection dropped.
        ate { vezes++ > 30 }
        // The fragment is found directly, not through aba, which waits for rows and would time out
        // on an empty list.
        assertEquals(0, lista(main.supportFragmentManager.fragments.first { it is OneFragment }).adapter!!.itemCount)

        StickerServers.offline = false
        val busca = Robolectric.buildActivity(SearchActivity::class.java,
            android.content.Intent(app, SearchActivity::class.java).putExtra("busca", "nothing like this")).setup().get()
        // An empty result never adds rows to wait for, so the wait is for the loading view to
        // hide.
        ate { busca.loading!!.visibility == View.GONE }
        assertEquals(0, busca.rcv!!.adapter!!.itemCount)
    }
}
