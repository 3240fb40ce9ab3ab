/*
 * Exposes the stored packs to WhatsApp through content URIs under AUTHORITY. An in-memory map
 * keyed by identifier starts from the saved JSON in onCreate and grows through insert. query
 * builds metadata and sticker cursors from a snapshot of this map, and openAssetFile opens the
 * matching file in the pack's folder. delete and update always throw.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager
import java.io.File
import java.io.FileNotFoundException

/** Serves the stored packs to WhatsApp: their metadata, their stickers and each file. */
class StickerContentProvider : ContentProvider() {
    /**
     * Keeps insertion order, so metadata lists packs in the order they were added. A pack with the
     * same identifier replaces the earlier entry and keeps its position.
     */
    private val packs = LinkedHashMap<String, StickerPack>()

    /** Starts with the packs stored before the app started; insert adds each new one. */
    override fun onCreate(): Boolean {
        for (pack in StickerPacksManager.getStickerPacks(context)) packs[pack.identifier] = pack
        return true
    }

    /**
     * Copies the map under the lock, so query and openAssetFile read a snapshot while insert may
     * run on another thread.
     */
    @Synchronized
    private fun packs(): Map<String, StickerPack> = LinkedHashMap(packs)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // values must carry the pack JSON under "stickerPack". The returned uri is the pack's
        // metadata uri, e.g. metadata/gatos.
        val pack = Gson().fromJson(values!!.getAsString("stickerPack"), StickerPack::class.java)
        packs[pack.identifier] = pack
        return Uri.withAppendedPath(AUTHORITY_URI, "$METADATA/${pack.identifier}")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return when (MATCHER.match(uri)) {
            ALL_METADATA -> metadata(packs().values)
            // An unknown identifier gives an empty cursor rather than an error.
            ONE_METADATA -> metadata(listOfNotNull(packs()[uri.lastPathSegment]))
            STICKERS -> {
                val cursor = MatrixCursor(arrayOf(STICKER_FILE_NAME, STICKER_EMOJI))
                // Emojis are joined with commas; a pack that is not found gives an empty cursor.
                packs()[uri.lastPathSegment]?.stickers?.forEach {
                    cursor.addRow(arrayOf(it.imageFileName, it.emojis.joinToString(",")))
                }
                cursor
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    private fun metadata(list: Collection<StickerPack>): Cursor {
        val cursor = MatrixCursor(METADATA_COLUMNS)
        for (p in list) {
            // The values follow METADATA_COLUMNS one to one. The two store link columns are always
            // empty, and the flags become 1 or 0.
            cursor.addRow(arrayOf<Any?>(p.identifier, p.name, p.publisher, p.trayImageFile, "", "",
                p.publisherEmail, p.publisherWebsite, p.privacyPolicyWebsite, p.licenseAgreementWebsite,
                p.imageDataVersion, if (p.avoidCache) 1 else 0, if (p.animatedStickerPack) 1 else 0))
        }
        return cursor
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val segments = uri.pathSegments
        // The path segments are stickers_asset, identifier and file name. For example,
        // stickers_asset/gatos/a.webp opens gatos/a.webp in the packs folder.
        val pack = packs()[segments.getOrNull(1)]
        val name = segments.getOrNull(2)
        // Only the pack's tray file or one of its listed sticker names is opened. Any other name,
        // or a pack that is not stored, throws FileNotFoundException.
        if (MATCHER.match(uri) != STICKERS_ASSET || pack == null ||
            (name != pack.trayImageFile && pack.stickers.none { it.imageFileName == name })) {
            throw FileNotFoundException("No sticker file for $uri")
        }
        val file = File(FileUtils.getRaiz(context!!) + pack.identifier + "/" + name)
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
            0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun getType(uri: Uri): String? = when (MATCHER.match(uri)) {
        ALL_METADATA -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$METADATA"
        ONE_METADATA -> "vnd.android.cursor.item/vnd.$AUTHORITY.$METADATA"
        STICKERS -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$STICKERS_PATH"
        // Decided by the extension alone: a .png name is PNG, and every other name is WebP.
        STICKERS_ASSET -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Packs are not deleted through the provider")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Packs are not updated through the provider")

    companion object {
        const val AUTHORITY = Constants.packageapp + ".stickercontentprovider"
        val AUTHORITY_URI: Uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build()

        private const val METADATA = "metadata"
        private const val STICKERS_PATH = "stickers"
        private const val STICKER_FILE_NAME = "sticker_file_name"
        private const val STICKER_EMOJI = "sticker_emoji"
        private val METADATA_COLUMNS = arrayOf("sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack")

        private const val ALL_METADATA = 1
        private const val ONE_METADATA = 2
        private const val STICKERS = 3
        private const val STICKERS_ASSET = 4
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, METADATA, ALL_METADATA)
            addURI(AUTHORITY, "$METADATA/*", ONE_METADATA)
            addURI(AUTHORITY, "$STICKERS_PATH/*", STICKERS)
            addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET)
        }
    }
}
