/*
 * Checks the download flow from a tapped row to WhatsApp. The pack must end up stored once with
 * the right files and be sent by intent, and a stored pack must not be fetched again. A bad
 * identifier must fetch nothing, and repeated failed downloads must end in the error dialog.
 * Counting the zip requests recorded by StickerServers shows when a download happened.
 */
package com.midatec.whatsappstickers

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import stubs.StickerServers
import stubs.WhatsApp

class BaixarTest : Telefone() {
    @Before
    fun whatsapp() = WhatsApp.install(app)

    /** Taps the row's download control, and returns the intent sent to WhatsApp. */
    private fun enviar(activity: AddStickerPackActivity, linha: View): Intent {
        baixar(activity, linha)
        // Takes the next activity started for a result and returns its intent.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * Counts served paths that end in .zip, which is one per download request.
     */
    private fun zips() = StickerServers.served.count { it.endsWith(".zip") }

    /** The pack is stored once, with its sticker files (lado wide) and a 96x96 tray icon. */
    private fun armazenado(id: String, lado: Int = 512) {
        val stored = StickerPacksManager.getStickerPacks(app).filter { it.identifier == id }
        assertEquals(1, stored.size)
        val pasta = FileUtils.getRaiz(app) + id + "/"
        val pack = StickerServers.packs.first { it.getString("identifier") == id }
        assertEquals(pack.getJSONArray("stickers").length(), stored[0].stickers.size)
        // Every sticker file must decode to lado pixels wide: 512 after conversion, or the
        // original width when the file is kept.
        for (s in stored[0].stickers) assertEquals(lado, BitmapFactory.decodeFile(pasta + s.imageFileName).width)
        // The tray file name comes from the stored record, so this checks the generated icon.
        assertEquals(96, BitmapFactory.decodeFile(pasta + stored[0].trayImageFile).width)
    }

    private fun enviado(intent: Intent, id: String) {
        assertEquals(WhatsApp.ENABLE_STICKER_PACK, intent.action)
        assertEquals(id, intent.getStringExtra("sticker_pack_id"))
        assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"))
    }

    @Test
    fun tabRowStoresPackAndSendsItToWhatsApp() {
        val main = abrirMain()
        enviado(enviar(main, linhas(main, lista(aba(main, 0)))[0]), "gatos")
        armazenado("gatos")
    }

    @Test
    fun searchRowStoresPackAndSendsItToWhatsApp() {
        val busca = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).putExtra("busca", "classic")).setup().get()
        ate { busca.rcv!!.adapter!!.itemCount > 0 }
        // this pack's converter is "nao": its stickers are unzipped into its folder and kept as they are
        enviado(enviar(busca, linhas(busca, busca.rcv!!)[0]), "memes")
        // The pack's kept files are expected to be 96 pixels wide.
        armazenado("memes", 96)
    }

    @Test
    fun storedPackGoesToWhatsAppAndPackWithoutFolderIsDownloadedAgain() {
        val main = abrirMain()
        val linha = linhas(main, lista(aba(main, 0)))[0]
        enviar(main, linha)
        assertEquals(1, zips())

        // The folder and the record both exist now, so the pack is sent again without a second
        // download.
        enviado(enviar(main, linha), "gatos")
        assertEquals(1, zips())

        File(FileUtils.getRaiz(app) + "gatos").deleteRecursively()
        // Without the folder, the stale record is dropped and the zip is fetched again; armazenado
        // then still finds exactly one record.
        enviar(main, linha)
        assertEquals(2, zips())
        armazenado("gatos")
    }

    @Test
    fun identifierOutsidePacksFolderDownloadsNothing() {
        val main = abrirMain()
        val linha = linhas(main, lista(aba(main, 0)))[0]
        val tbaixar = linha.findViewById<TextView>(R.id.tbaixar)
        // Rebuilds the tag from its string form, with an identifier that leads outside the packs
        // folder.
        tbaixar.tag = JSONObject(tbaixar.tag.toString()).put("identifier", "../x")
        tbaixar.performClick()
        var vezes = 0
        // The counter makes the condition true only on its 32nd evaluation.
        ate { vezes++ > 30 }
        assertEquals(0, zips())
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult())
    }

    @Test
    fun unreachableZipIsTriedThreeMoreTimesThenErrorShows() {
        val main = abrirMain()
        val linha = linhas(main, lista(aba(main, 0)))[0]
        StickerServers.offline = true
        linha.findViewById<View>(R.id.tbaixar).performClick()
        ate { ShadowDialog.getLatestDialog() is AlertDialog }
        // Three failures each count and schedule a retry; the fourth failure shows the dialog
        // without counting, which leaves 3.
        assertEquals(3, main.total_erros)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.erro_baixar),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
