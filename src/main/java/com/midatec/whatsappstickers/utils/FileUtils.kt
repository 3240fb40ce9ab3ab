/*
 * Builds and clears paths under the app's private sticker folder, and makes random names for
 * files.
 */
package com.midatec.whatsappstickers.utils

import android.content.Context
import java.io.File
import java.util.UUID

object FileUtils {
    /** The folder that holds one folder per stored pack, ending in "/". */
    fun getRaiz(context: Context): String {
        val raiz = File(context.filesDir, "stickers")
        raiz.mkdirs()
        return raiz.absolutePath + "/"
    }

    /**
     * Returns 32 hexadecimal characters: the 36-character UUID without its four hyphens.
     */
    fun generateRandomIdentifier(): String = UUID.randomUUID().toString().replace("-", "")

    fun deleteFolder(path: String) {
        File(path).deleteRecursively()
    }
}
