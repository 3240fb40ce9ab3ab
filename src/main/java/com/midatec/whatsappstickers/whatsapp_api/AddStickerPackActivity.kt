/*
 * Drives a pack download from a tapped row to WhatsApp. baixar reads the pack's JSON from the
 * view's tag into fields. It then either sends an already stored pack straight to WhatsApp or
 * downloads its zip. The OkHttp callback unzips the zip and collects the sticker files into uris.
 * saveStickerPack then stores the files and the record on its own thread and registers the pack
 * with StickerContentProvider before the WhatsApp intent is sent. The fields and
 * MainActivity.converter carry one download's state across these threads, so a new tap during a
 * download replaces them.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.midatec.whatsappstickers.Baixar
import com.midatec.whatsappstickers.MainActivity
import com.midatec.whatsappstickers.R
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Base of the screens whose rows download a pack (`android:onClick="baixar"`): downloads, stores
 * and records the pack, then hands it to WhatsApp.
 */
open class AddStickerPackActivity : AppCompatActivity() {
    /**
     * Created on the main thread just before a download and used by the callbacks, so it exists
     * only after a download has started.
     */
    internal lateinit var progress: ProgressDialog
    protected var clicou: Boolean = false
    protected var linha: View? = null
    /**
     * Counts the failed attempts of the current download; baixar resets it.
     */
    var total_erros = 0

    /**
     * Bound to the main looper, so runOnUI runs its work on the main thread when called from the
     * network and save threads.
     */
    var UIHandler = Handler(Looper.getMainLooper())

    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    var cn: Context = this

    var referencia = ""

    var identifier = ""

    var resource_zip = ""

    var pack_name = ""

    var pack_publisher = ""

    /**
     * Holds the files of the current download and is filled in onResponse. baixar gives it a new
     * list, so files from an earlier download are dropped.
     */
    internal var uris: MutableList<Uri> = ArrayList()

    fun baixar(v: View) {
        total_erros = 0
        // The row is the grandparent of the tapped view, and it is kept in linha.
        linha = v.parent as View?
        linha = linha?.parent as View
        clicou = true
        uris  = ArrayList()

        // The tag must be a JSONObject with identifier, referencia, zip, name and publisher;
        // getString throws if any of them is missing.
        val conteudo = v.tag as JSONObject
        identifier = conteudo.getString("identifier")
        referencia = conteudo.getString("referencia")
        resource_zip = conteudo.getString("zip")
        pack_name = conteudo.getString("name")
        pack_publisher = conteudo.getString("publisher")

        // Stops before anything is stored or fetched when the identifier leads outside the packs
        // folder, e.g. "../x".
        if (!isInsideRaiz(identifier)) {
            return
        }

        var isAnimated = false;
        if (!conteudo.isNull("isAnimated")) {
            isAnimated = conteudo.getBoolean("isAnimated");
        }

        // This value is read again in onResponse, so the latest tap decides where the zip is
        // unzipped.
        if (!conteudo.isNull("converter")) {
            MainActivity.Companion.converter = conteudo.getString("converter")
        } else {
            MainActivity.Companion.converter = "sim"
        }

        val stickerPacks = StickerPacksManager.getStickerPacks(this)
        var instalar = true
        for (i in stickerPacks.indices) {
            if (stickerPacks[i].identifier == identifier) {
                instalar = false
            }
        }

        // There are three cases. If the folder and the record both exist, the pack is sent again
        // with no download. If the folder exists without a record, the pack is downloaded again.
        // If there is no folder, any stale record is dropped and the pack is downloaded.
        val file_zip: File = File(FileUtils.getRaiz(cn) + identifier)
        if (file_zip.exists()) {
            if (instalar) {
                try {
                    runOnUI(Runnable {
                        progress = ProgressDialog(this)
                        progress.setMessage(resources.getString(R.string.baixando_pacote))
                        progress.setCancelable(false)
                        progress.show()
                    })
                    downloadFileAsync(referencia + resource_zip, isAnimated)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                addStickerPackToWhatsApp(identifier, pack_name)
            }
        } else {
            // Walks the list backwards so that removing a record does not shift the indices still
            // to be visited.
            for (i in stickerPacks.indices.reversed()) {
                if (stickerPacks.get(
                        i
                    ).identifier == identifier
                ) {
                    StickerPacksManager.deleteStickerPack(i, cn)
                }
            }
            try {
                runOnUI(Runnable {
                    progress = ProgressDialog(this)
                    progress.setMessage(resources.getString(R.string.baixando_pacote))
                    progress.setCancelable(false)
                    progress.show()
                })
                downloadFileAsync(referencia + resource_zip, isAnimated)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Requests run on OkHttp's threads, so every change to a view is posted through runOnUI.
     */
    fun downloadFileAsync(downloadUrl: String, isAnimated: Boolean) {
        OkHttpClient().newCall(Request.Builder().url(downloadUrl).build()).enqueue(object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Each failure before the limit counts and schedules a new request. The fourth
                // failure shows the error instead, e.g. an unreachable server gives four requests
                // and leaves total_erros at 3.
                if (total_erros < 3) {
                    // Retry after two seconds
                    runOnUI(Runnable {
                        Handler().postDelayed(
                            {
                                downloadFileAsync(downloadUrl, isAnimated)
                            }, 2000
                        )
                    })
                    total_erros++
                } else {
                    runOnUI(Runnable {
                        val alerta = AlertDialog.Builder(cn)
                        val msg = R.string.erro_baixar
                        alerta.setMessage(msg).setCancelable(true).setPositiveButton(
                            "Ok"
                        ) { dialog, which ->
                            dialog.dismiss()
                            // Also closes the progress dialog that baixar left open.
                            progress.dismiss()

                        }
                        alerta.show()
                    })
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    throw IOException("Failed to download file: $response")
                }

                runOnUI(Runnable { progress.setMessage(resources.getString(R.string.convertendo_stickers)) })
                // Every download overwrites the same zip.zip in the app's files folder.
                val fos = FileOutputStream(filesDir.absolutePath + "/zip.zip")
                fos.write(response.body!!.bytes())
                fos.close()

                // With converter set to "sim", the zip goes to temp/identifier and
                // saveStickerPackFilesLocally converts its images. Otherwise it lands in the pack
                // folder, and the files are kept as they are.
                val t = if(MainActivity.converter == "sim") "temp/" else ""
                unzip(
                    File(filesDir.absolutePath + "/zip.zip"),
                    File(FileUtils.getRaiz(cn) + t + identifier)
                )

                val lista_arquivos = File(FileUtils.getRaiz(cn) + t + identifier).listFiles()
                var n = 0
                // Only files directly inside the folder become stickers; subfolders are skipped,
                // and so is a tray.png from the zip.
                for (c in lista_arquivos!!) {
                    if (c.isFile) {
                        if (c.name != "tray.png") {
                            uris.add(Uri.fromFile(c))

                            // The first sticker becomes the tray icon
                            if(n == 0) {
                                // Copied as tray.webp into the pack folder, taken from whichever
                                // file listFiles returns first. copyTo creates that folder when it
                                // is missing, as it is in the temp/ case.
                                val local = File(
                                    FileUtils.getRaiz(cn) + identifier + "/tray.webp"
                                )
                                c.copyTo(local)
                            }
                            n++
                        }
                    }
                }

                saveStickerPack(uris, pack_name, pack_publisher, isAnimated)
            }
        })
    }

    /**
     * Works on a new thread, so image decoding and file writes stay off the main thread.
     */
    private fun saveStickerPack(list: List<Uri>, name: String, author: String, isAnimated: Boolean) {
        val task = Thread(Runnable {
            try {
                // The tray field starts as the first file's uri and is replaced below by the
                // generated icon name.
                val stickerPack = StickerPack(
                    identifier,
                    name,
                    author,
                    list[0].toString(),
                    "",
                    "http://publisher.example/",
                    "",
                    "",
                    null,
                    false,
                    isAnimated
                )
                // Replaces the stickers with the files in the pack folder, which are converted
                // first when they came from temp/.
                stickerPack.setStickers(
                    StickerPacksManager.saveStickerPackFilesLocally(
                        stickerPack.identifier,
                        list,
                        this
                    )
                )
                val packFolder = FileUtils.getRaiz(cn) + identifier
                val trayFileName = FileUtils.generateRandomIdentifier() + ".png"
                val trayWebp = FileUtils.getRaiz(cn) + identifier + "/tray.webp"

                // The icon gets a fresh 32-character name every time, scaled to 96x96 from the
                // tray.webp copied in onResponse.
                StickerPacksManager.createStickerPackTrayIconFile(
                    Uri.fromFile(File(trayWebp)),
                    Uri.parse(packFolder + "/" + trayFileName),
                    this
                )
                stickerPack.trayImageFile = trayFileName
                // The list is written whole after the add. When the folder was missing, baixar has
                // already dropped any record with this identifier.
                StickerPacksManager.stickerPacksContainer.addStickerPack(stickerPack)
                StickerPacksManager.saveStickerPacksToJson(
                    StickerPacksManager.stickerPacksContainer,
                    cn
                )
                // Registers the pack with the running provider, which WhatsApp queries after the
                // intent below.
                insertStickerPackInContentProvider(stickerPack)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            runOnUI(Runnable { dismissDialog(Activity(), progress) })

            // Runs whether or not saving succeeded, and removes every unzipped temp folder.
            FileUtils.deleteFolder(FileUtils.getRaiz(cn) + "/temp/");

            addStickerPackToWhatsApp(identifier, pack_name)
        })
        task.start()
    }

    /**
     * Returns without dismissing when the given activity is destroyed, or, before API 17, when it
     * is finishing.
     */
    private fun dismissDialog(activity: Activity, dialog: Dialog?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed) return
        } else {
            if (activity.isFinishing) return
        }
        if (dialog != null && dialog.isShowing) dialog.dismiss()
    }

    /**
     * Compares canonical paths so that ".." and links are resolved; the target must lie strictly
     * below the packs folder. For example, "gatos" passes and "../x" fails.
     */
    private fun isInsideRaiz(name: String): Boolean {
        val base = File(FileUtils.getRaiz(cn)).canonicalFile
        val target = File(FileUtils.getRaiz(cn) + name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    fun unzip(zipFile: File, targetDirectory: File) {
        Baixar().unzip(zipFile, targetDirectory)
    }

    /**
     * The whole pack travels as Gson JSON under the "stickerPack" key that
     * StickerContentProvider.insert reads.
     */
    private fun insertStickerPackInContentProvider(stickerPack: StickerPack) {
        val values = ContentValues()
        values.put("stickerPack", Gson().toJson(stickerPack))
        contentResolver.insert(StickerContentProvider.AUTHORITY_URI, values)
    }

    /** Asks WhatsApp to add the stored pack; WhatsApp then reads it through StickerContentProvider. */
    fun addStickerPackToWhatsApp(identifier: String, stickerPackName: String) {
        // Posted to the main thread because the save thread calls this method; WhatsApp's answer
        // comes back to onActivityResult with request code ADD_PACK.
        runOnUiThread {
            val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            intent.putExtra("sticker_pack_id", identifier)
            intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY)
            intent.putExtra("sticker_pack_name", stickerPackName)
            try {
                startActivityForResult(intent, ADD_PACK)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.whatsapp_ausente, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val ADD_PACK = 200
    }
}
