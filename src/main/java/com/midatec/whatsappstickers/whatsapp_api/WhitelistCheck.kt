/*
 * Finds which of the two WhatsApp packages are installed, then queries each one's whitelist
 * provider with this app's authority and a pack identifier.
 */
package com.midatec.whatsappstickers.whatsapp_api

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

/** Asks the installed WhatsApp apps whether they have added a pack. */
object WhitelistCheck {
    /**
     * Maps each package name to the authority of its whitelist check provider.
     */
    private val WHATSAPP_APPS = mapOf(
        "com.whatsapp" to "com.whatsapp.provider.sticker_whitelist_check",
        "com.whatsapp.w4b" to "com.whatsapp.w4b.provider.sticker_whitelist_check"
    )

    /** True when every installed WhatsApp app answers `result` 1 for this pack; false when none is. */
    fun isWhitelisted(context: Context, identifier: String): Boolean {
        val installed = WHATSAPP_APPS.filterKeys { isInstalled(context, it) }.values
        // all is checked only when at least one app is installed. For example, if only
        // com.whatsapp is installed and it answers 1, the result is true.
        return installed.isNotEmpty() && installed.all { hasAdded(context, it, identifier) }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed.
     */
    private fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun hasAdded(context: Context, whitelistAuthority: String, identifier: String): Boolean {
        val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(whitelistAuthority)
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
            .appendQueryParameter("identifier", identifier)
            .build()
        // A null cursor, an empty cursor, or a result other than 1 all count as not added; use
        // closes the cursor.
        context.contentResolver.query(uri, null, null, null, null)?.use {
            return it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
        }
        return false
    }
}
