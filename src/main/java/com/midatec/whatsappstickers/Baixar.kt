/*
 * Extracts a zip archive into a folder and rebuilds its folder tree; AddStickerPackActivity passes
 * each downloaded pack through here.
 */
package com.midatec.whatsappstickers

import java.io.File
import java.util.zip.ZipInputStream

class Baixar {
    /** Writes every entry of the zip as a file under targetDirectory, creating its folders. */
    fun unzip(zipFile: File, targetDirectory: File) {
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDirectory, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo reads only the current entry, because the stream reports the end of
                    // each entry. An existing file at that path is overwritten.
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
