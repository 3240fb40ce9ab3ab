/*
 * Defines the pack and sticker records that Gson saves to disk and that the content provider reads
 * back.
 */
package com.midatec.whatsappstickers.whatsapp_api

class StickerPack(
    val identifier: String,
    val name: String,
    val publisher: String,
    var trayImageFile: String,
    val publisherEmail: String,
    val publisherWebsite: String,
    val privacyPolicyWebsite: String,
    val licenseAgreementWebsite: String,
    val imageDataVersion: String?,
    val avoidCache: Boolean,
    val animatedStickerPack: Boolean
) {
    val stickers = ArrayList<Sticker>()

    /**
     * Clears the list before adding, so the new stickers replace any earlier ones.
     */
    fun setStickers(stickers: List<Sticker>) {
        this.stickers.clear()
        this.stickers.addAll(stickers)
    }
}

/**
 * imageFileName is the file's name inside the pack folder.
 */
class Sticker(val imageFileName: String, val emojis: List<String>)

/** The stored packs, as they are written to and read from JSON. */
class StickerPacksContainer {
    val stickerPacks = ArrayList<StickerPack>()

    fun addStickerPack(stickerPack: StickerPack) {
        stickerPacks.add(stickerPack)
    }
}
