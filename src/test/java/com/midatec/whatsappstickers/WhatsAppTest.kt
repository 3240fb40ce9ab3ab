package com.midatec.whatsappstickers

import android.app.Activity
import android.content.Intent
import android.view.View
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
        return WhatsApp.handle(activity)!!
    }

    private fun adicionado(linha: View) {
        assertEquals(View.VISIBLE, linha.findViewById<View>(R.id.ladicionado).visibility)
        assertEquals(View.GONE, linha.findViewById<View>(R.id.lbaixar).visibility)
    }

    @Test
    fun searchRowShowsAddedOnceWhatsAppAcceptsThePack() {
        WhatsApp.install(app)
        val tela = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).putExtra("busca", "cats")).setup()
        val busca = tela.get()
        ate { busca.rcv!!.adapter!!.itemCount > 0 }
        val linha = linhas(busca, busca.rcv!!)[0]
        assertEquals(Activity.RESULT_OK, adicionar(busca, linha).getIntExtra("code", 0))
        assertTrue(WhitelistCheck.isWhitelisted(app, "gatos"))

        tela.pause().resume()
        adicionado(linha)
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
        lista.adapter!!.notifyDataSetChanged()
        adicionado(linhas(main, lista)[1])
        assertEquals(View.VISIBLE, linhas(main, lista)[0].findViewById<View>(R.id.lbaixar).visibility)
    }

    @Test
    fun withoutWhatsAppOrPackTheAddingFails() {
        val main = abrirMain()
        assertFalse(WhitelistCheck.isWhitelisted(app, "gatos"))
        main.addStickerPackToWhatsApp("gatos", "Cats in motion")
        assertEquals(app.getString(R.string.whatsapp_ausente), ShadowToast.getTextOfLatestToast())

        WhatsApp.install(app)
        main.addStickerPackToWhatsApp("gatos", "Cats in motion")
        val resposta = WhatsApp.handle(main)!!
        assertEquals(Activity.RESULT_CANCELED, resposta.getIntExtra("code", 0))
        assertTrue(resposta.hasExtra("validation_error"))
        assertFalse(WhitelistCheck.isWhitelisted(app, "gatos"))
    }
}
