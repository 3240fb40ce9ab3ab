// Stand-in for the ads library's AdView, which is not served here: the tabs only hold a field of
// this type, and no ad is requested or shown.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * Unlike the library's AdView, it has no loadAd.
 */
class AdView(context: Context) : FrameLayout(context)
