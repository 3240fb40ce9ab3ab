/*
 * Loads, saves and edits the list of stored packs through Gson, and writes the sticker and tray
 * image files that each pack needs. The container field is shared state: getStickerPacks replaces
 * it from disk, while deleteStickerPack and the download flow change it in memory and then save it
 * whole.
 */
package com.midatec.whatsappstickers.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.gson.Gson
import com.midatec.whatsappstickers.whatsapp_api.Sticker
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.StickerPacksContainer
import java.io.File

/** The packs stored on the device, kept as one JSON file under the app's files. */
object StickerPacksManager {
    var stickerPacksContainer = StickerPacksContainer()

    private fun arquivo(context: Context) = File(context.filesDir, "sticker_packs.json")

    /**
     * With a null context the file is not read, and the list last loaded or changed is returned.
     */
    fun getStickerPacks(context: Context?): MutableList<StickerPack> {
        if (context != null) {
            val file = arquivo(context)
            stickerPacksContainer = if (file.exists()) {
                Gson().fromJson(file.readText(), StickerPacksContainer::class.java)
            } else {
                StickerPacksContainer()
            }
        }
        return stickerPacksContainer.stickerPacks
    }

    /**
     * i indexes the list as it was last loaded; the whole container is then written back at once.
     */
    fun deleteStickerPack(i: Int, context: Context) {
        stickerPacksContainer.stickerPacks.removeAt(i)
        saveStickerPacksToJson(stickerPacksContainer, context)
    }

    fun saveStickerPacksToJson(container: StickerPacksContainer, context: Context) {
        arquivo(context).writeText(Gson().toJson(container))
    }

    /**
     * Gives each sticker its file in the pack's folder: one that arrives elsewhere (temp/) is
     * converted to a 512x512 WebP there, one already in the folder is kept as it is.
     */
    fun saveStickerPackFilesLocally(identifier: String, uris: List<Uri>, context: Context): List<Sticker> {
        val pasta = File(FileUtils.getRaiz(context) + identifier)
        pasta.mkdirs()
        return uris.map { uri ->
            val origem = File(uri.path!!)
            var destino = origem
            // Files unzipped into the pack folder itself are kept as they are; files from
            // elsewhere are converted, e.g. temp/gatos/a.png becomes gatos/a.webp.
            if (origem.parentFile?.canonicalFile != pasta.canonicalFile) {
                destino = File(pasta, origem.nameWithoutExtension + ".webp")
                // Scaling ignores the aspect ratio, so every source becomes exactly 512x512.
                val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(origem.path), 512, 512, true)
                destino.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it) }
            }
            Sticker(destino.name, ArrayList())
        }
    }

    /** Writes the image at from as a 96x96 PNG at to, WhatsApp's tray icon. */
    fun createStickerPackTrayIconFile(from: Uri, to: Uri, context: Context) {
        // from must open through the content resolver, while to is used only as a plain file path.
        val origem = context.contentResolver.openInputStream(from)!!.use { BitmapFactory.decodeStream(it) }
        val icone = Bitmap.createScaledBitmap(origem, 96, 96, true)
        File(to.path!!).outputStream().use { icone.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
