// Stand-in for WhatsApp, a host program that can't be had here. It accepts a pack when it can read
// the pack whole through the app's provider (metadata, stickers, each file) and answers the
// whitelist check from the packs it accepted. A run does WhatsApp's part through install() and
// handle().
package stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WhatsApp {
    const val PACKAGE = "com.whatsapp"
    const val ENABLE_STICKER_PACK = "com.whatsapp.intent.action.ENABLE_STICKER_PACK"

    /** "authority/identifier" of each pack accepted. */
    val accepted: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Marks WhatsApp installed, with its activity for ENABLE_STICKER_PACK and its whitelist provider. */
    fun install(app: Application) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = PACKAGE })
        val activity = ComponentName(PACKAGE, EnableStickerPackActivity::class.java.name)
        packages.addActivityIfNotPresent(activity)
        packages.addIntentFilterForActivity(activity, IntentFilter(ENABLE_STICKER_PACK).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        Robolectric.setupContentProvider(WhitelistProvider::class.java, "$PACKAGE.provider.sticker_whitelist_check")
    }

    /**
     * Starts the stand-in activity with the intent that the app sent for a result, and hands the
     * result back to the app. Returns that result, or null when nothing was sent.
     */
    fun handle(app: Activity): Intent? {
        val sent = shadowOf(app).nextStartedActivityForResult ?: return null
        val whatsapp = shadowOf(Robolectric.buildActivity(EnableStickerPackActivity::class.java, Intent(sent.intent)).setup().get())
        val result = Intent(whatsapp.resultIntent ?: Intent()).putExtra("code", whatsapp.resultCode)
        shadowOf(app).receiveResult(sent.intent, whatsapp.resultCode, whatsapp.resultIntent)
        return result
    }

    class EnableStickerPackActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val authority = intent.getStringExtra("sticker_pack_authority")
            val id = intent.getStringExtra("sticker_pack_id")
            val error = read(Uri.parse("content://$authority"), id)
            if (error == null) {
                accepted.add("$authority/$id")
                setResult(RESULT_OK)
            } else {
                setResult(RESULT_CANCELED, Intent().putExtra("validation_error", error))
            }
            finish()
        }

        /** Reads the pack whole; returns what could not be read, or null. */
        private fun read(base: Uri, id: String?): String? {
            try {
                val files = ArrayList<String>()
                contentResolver.query(Uri.withAppendedPath(base, "metadata/$id"), null, null, null, null)!!.use {
                    if (!it.moveToFirst()) return "no metadata for pack $id"
                    files.add(it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
                }
                contentResolver.query(Uri.withAppendedPath(base, "stickers/$id"), null, null, null, null)!!.use {
                    while (it.moveToNext()) files.add(it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
                }
                // A pack with the tray icon and a single sticker passes here, unlike WhatsApp,
                // which refuses packs of fewer than three stickers.
                if (files.size < 2) return "pack $id has no stickers"
                // Files are checked only for being non-empty, while WhatsApp also checks each
                // image's format, dimensions and size.
                for (f in files) {
                    contentResolver.openAssetFileDescriptor(Uri.withAppendedPath(base, "stickers_asset/$id/$f"), "r")!!
                        .use { if (it.createInputStream().readBytes().isEmpty()) return "empty file $f" }
                }
            } catch (e: Exception) {
                return "pack $id can't be read: $e"
            }
            return null
        }
    }

    class WhitelistProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            val key = uri.getQueryParameter("authority") + "/" + uri.getQueryParameter("identifier")
            return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (key in accepted) 1 else 0)) }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
