/*
 * Checks adding packs to WhatsApp from a search row and from a tab row, and how the added state
 * shows after the screen resumes. After a pack is accepted, its row must show the added view, and
 * a row rebound to another pack must show the download view again. The last test checks the
 * failure paths: WhatsApp missing, and a pack that WhatsApp refuses. WhatsApp is installed per
 * test only where needed, since setup clears the accepted packs but does not uninstall it.
 */
package com.midatec.whatsappstickers

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import stubs.WhatsApp

class WhatsAppTest : Telefone() {
    /** Taps download, lets WhatsApp do its part, and returns its answer. */
    private fun adicionar(activity: Activity, linha: View): Intent {
        baixar(activity, linha)
        // baixar already waited for the request, so handle always has one to answer here.
        return WhatsApp.handle(activity)!!
    }

    private fun adicionado(linha: View) {
        assertEquals(View.VISIBLE, linha.findViewById<View>(R.id.ladicionado).visibility)
        assertEquals(View.GONE, linha.findViewById<View>(R.id.lbaixar).visibility)
    }

    /** The row at de, showing an added pack, is bound to the pack at para, as when the list scrolls. */
    private fun reciclada(lista: RecyclerView, de: Int, para: Int) {
        // The holder keeps its added views from the pack it showed, so binding it to another
        // position must reset them.
        val holder = lista.getChildViewHolder(lista.getChildAt(de))
        @Suppress("UNCHECKED_CAST")
        (lista.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, para)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.lbaixar).visibility)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.ladicionado).visibility)
    }

    @Test
    fun searchRowShowsAddedOnceWhatsAppAcceptsThePack() {
        WhatsApp.install(app)
        val tela = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).putExtra("busca", "bruno")).setup()
        val busca = tela.get()
        ate { busca.rcv!!.adapter!!.itemCount > 0 }
        val linha = linhas(busca, busca.rcv!!)[0]
        // handle copies WhatsApp's result code into the code extra.
        assertEquals(Activity.RESULT_OK, adicionar(busca, linha).getIntExtra("code", 0))
        // WhitelistCheck asks WhatsApp's whitelist provider, which answers from the packs
        // accepted.
        assertTrue(WhitelistCheck.isWhitelisted(app, "danca"))

        // The row is checked only after pause and resume, when the screen is expected to look
        // again at what WhatsApp holds.
        tela.pause().resume()
        adicionado(linha)
        reciclada(busca.rcv!!, 0, 1)
    }

    @Test
    fun tabRowShowsAddedWhenBoundAgain() {
        WhatsApp.install(app)
        val tela = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val main = tela.get()
        val lista = lista(aba(main, 0))
        assertEquals(Activity.RESULT_OK, adicionar(main, linhas(main, lista)[1]).getIntExtra("code", 0))

        tela.pause().resume()
        // Rebinding every row makes the rows read the added state again.
        lista.adapter!!.notifyDataSetChanged()
        adicionado(linhas(main, lista)[1])
        // Row 0 still shows download, so the added state belongs to one pack only.
        assertEquals(View.VISIBLE, linhas(main, lista)[0].findViewById<View>(R.id.lbaixar).visibility)
        // Tab 1 is skipped because it holds only static packs, so its row 1 is a different pack.
        for (pos in listOf(0, 2, 3)) {
            val aberta = lista(aba(main, pos))
            adicionado(linhas(main, aberta)[1])
            reciclada(aberta, 1, 0)
        }
    }

    @Test
    fun withoutWhatsAppOrPackTheAddingFails() {
        val main = abrirMain()
        assertFalse(WhitelistCheck.isWhitelisted(app, "gatos"))
        main.addStickerPackToWhatsApp("gatos", "Cats in motion")
        // Without WhatsApp installed, the request gives only the whatsapp_ausente toast.
        assertEquals(app.getString(R.string.whatsapp_ausente), ShadowToast.getTextOfLatestToast())

        WhatsApp.install(app)
        // Once installed, the request reaches WhatsApp, which refuses this pack and leaves it off
        // the whitelist.
        main.addStickerPackToWhatsApp("gatos", "Cats in motion")
        val resposta = WhatsApp.handle(main)!!
        assertEquals(Activity.RESULT_CANCELED, resposta.getIntExtra("code", 0))
        assertTrue(resposta.hasExtra("validation_error"))
        assertFalse(WhitelistCheck.isWhitelisted(app, "gatos"))
    }
}
