/*
 * Shows sticker packs returned by a remote search service in a list. onCreate reads the search
 * term from the intent, sets up the action bar and adapter, and calls carregar. carregar sends one
 * asynchronous OkHttp request and, back on the UI thread, stores the parsed JSON array in stickers
 * and refreshes the adapter. PhotoAdapter binds each JSON object to a row: name, publisher, up to
 * five thumbnails loaded with Picasso, and a download or added state. That state comes from the
 * identifiers of locally stored packs and from WhitelistCheck. Tapping a row opens
 * DetalhesBaixadosActivity with that pack's JSON.
 */
package com.midatec.whatsappstickers

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class SearchActivity : AddStickerPackActivity() {
    var rcv: RecyclerView? = null
    /**
     * Stays null until a response body parses as a JSON array; carregar uses null to decide
     * whether to fetch, and getItemCount reports 0 items while it is null.
     */
    var stickers: JSONArray? = null
    internal lateinit var carregando: ProgressDialog
    var stickerPackList: List<StickerPack>? = null
    /**
     * Identifiers of locally stored packs, appended on every onResume and read by onBindViewHolder
     * to decide whether a result is already present.
     */
    val identifiers: ArrayList<String> = ArrayList()

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreate and on every return to the activity; carregar only sends a
        // request while stickers is still null.
        val stickerPacks = StickerPacksManager.getStickerPacks(cn)
        for (i in stickerPacks.indices) {
            identifiers.add(stickerPacks[i].identifier)
        }
        carregar()
        // When clicou is set, the row held in linha is switched to the added panel if identifier
        // is whitelisted, otherwise to the download panel with the adicionar text.
        if (clicou) {
            val layout: LinearLayout = linha!!.findViewById(R.id.lbaixar)
            val layout1: LinearLayout = linha!!.findViewById(R.id.ladicionado)
            if (WhitelistCheck.isWhitelisted(
                    this,
                    identifier
                )
            ) {
                layout.visibility = View.GONE
                layout1.visibility = View.VISIBLE
            } else {
                layout.visibility = View.VISIBLE
                layout1.visibility = View.GONE
                val tbaixar: TextView = linha!!.findViewById(R.id.tbaixar)
                tbaixar.text = resources.getString(R.string.adicionar)
            }
        }

    }

    fun carregar() {
        if (stickers == null) {
            val client = OkHttpClient()
            // The query carries the package name, the search term URL-encoded as UTF-8 so spaces
            // and accents survive, and the device's language code.
            val url =
                "https://stickers-search.example/busca.php?app=" + applicationContext.getPackageName() + "&q=" + URLEncoder.encode(busca, "UTF-8") + "&l=" + Locale.getDefault().getLanguage()
            val request = Request.Builder().url(url).build()
            // enqueue runs the call on an OkHttp worker thread, so both callbacks run off the main
            // thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // On a non-success status the response is closed and an IOException is thrown
                    // from the callback; the loading view is not hidden on this path.
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("Unexpected code $response")
                    } else {
                        // Read data in the worker thread
                        val data = response.body!!.string()
                        // Views and the adapter may only be touched on the main thread, so parsing
                        // and refreshing are posted through runOnUI.
                        runOnUI(Runnable {
                            loading!!.setVisibility(View.GONE)
                            // If the body is not a JSON array, stickers keeps its previous value,
                            // so the list stays as it was, or empty when stickers is still null.
                            try {
                                stickers = JSONArray(data)
                            } catch (e: Exception) {
                            }

                            rcv!!.adapter?.notifyDataSetChanged()
                        })
                    }
                }
            })
        } else {
            // Reached when results are already loaded, for example when onResume runs after the
            // first load; only the spinner is hidden and the existing list is kept.
            Log.e("DeuBIzil", "aa")
            loading!!.setVisibility(View.GONE)
        }
    }


    var busca = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search)
        // getStringExtra returns null when the extra is missing, and toString() then turns it into
        // the text "null", which becomes the search term.
        busca = intent.getStringExtra("busca").toString()

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.elevation = 1f
            actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimary)))
            actionBar.title =
                Html.fromHtml("<font color=\"#ffffff\">Search By: " + busca + "</font>")
        }

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(Detalhes().cn)

        // loading must be assigned before carregar runs, because both branches of carregar
        // dereference it with !!.
        loading = findViewById(R.id.loading)
        loading!!.setVisibility(View.VISIBLE)
        // Kept so the network callback can notify the adapter once data arrives.
        rcv = recyclerView
        recyclerView.adapter = PhotoAdapter()

        carregar()
    }

    /**
     * Looks up each row's views once per inflated layout, so binding can reuse them.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nome: TextView = view.findViewById(R.id.textView)
        val criador: TextView = view.findViewById(R.id.textView2)
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val imageView2: ImageView = view.findViewById(R.id.imageView2)
        val imageView3: ImageView = view.findViewById(R.id.imageView3)
        val imageView4: ImageView = view.findViewById(R.id.imageView4)
        val imageView5: ImageView = view.findViewById(R.id.imageView5)
        val linear: LinearLayout = view.findViewById(R.id.lna)
        val tbaixar: TextView = view.findViewById(R.id.tbaixar)
        val tinstalado: TextView = view.findViewById(R.id.instalado)
        val lbaixar: LinearLayout = view.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout = view.findViewById(R.id.ladicionado)

    }

    /**
     * Only key 1 is ever read; when a bitmap is stored there, every row shows it in all five image
     * views and no network images are loaded.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()
    var loading: RelativeLayout? = null

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {

            val jsonObject = stickers?.getJSONObject(position)
            val bp = photoThumbnails[1]

            holder.imageView.setImageBitmap(bp)
            holder.imageView2.setImageBitmap(bp)
            holder.imageView3.setImageBitmap(bp)
            holder.imageView4.setImageBitmap(bp)
            holder.imageView5.setImageBitmap(bp)
            // The tag carries the pack's JSON object with the button text view.
            holder.tbaixar.tag = jsonObject
            holder.tbaixar.text = resources.getString(R.string.baixar)
            holder.tinstalado.text = resources.getString(R.string.adicionado)
            // Holders are recycled, so texts and visibility are reset on every bind; otherwise a
            // row could keep the added state of a pack shown in it earlier.
            holder.lbaixar.visibility = View.VISIBLE
            holder.ladicionado.visibility = View.GONE

            holder.linear.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("conteudo", jsonObject.toString())
                val intent = Intent(cn, DetalhesBaixadosActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }

            // A pack found locally and whitelisted shows the added panel; found locally but not
            // whitelisted, it keeps the download panel with the adicionar text; not found, it
            // keeps baixar.
            if (identifiers.contains(jsonObject?.getString("identifier"))) {
                if (WhitelistCheck.isWhitelisted(
                        cn,
                        jsonObject?.getString("identifier").toString()
                    )
                ) {
                    holder.lbaixar.visibility = View.GONE
                    holder.ladicionado.visibility = View.VISIBLE
                } else {
                    holder.tbaixar.text = resources.getString(R.string.adicionar)
                }
            }

            // Each image URL is referencia followed by a stickers entry, so "base/" and "a.webp"
            // give "base/a.webp". Three images load whenever the array is non-empty, the fourth
            // only past three entries and the fifth only past four.
            if (bp == null) {
                val imgs = jsonObject!!.getJSONArray("stickers")
                if (imgs.length() > 0) {
                    Picasso.get().load(jsonObject.getString("referencia") + imgs[0])
                        .into(holder.imageView)
                    Picasso.get().load(jsonObject.getString("referencia") + imgs[1])
                        .into(holder.imageView2)
                    Picasso.get().load(jsonObject.getString("referencia") + imgs[2])
                        .into(holder.imageView3)
                    if (imgs.length() > 3) {
                        Picasso.get().load(jsonObject.getString("referencia") + imgs[3])
                            .into(holder.imageView4)
                    }
                    if (imgs.length() > 4) {
                        Picasso.get().load(jsonObject.getString("referencia") + imgs[4])
                            .into(holder.imageView5)
                    }
                }
            }
            holder.nome.text = jsonObject?.getString("name")
            holder.criador.text = jsonObject?.getString("publisher")
        }

        override fun getItemCount(): Int {
            // An empty list is reported while no results have been parsed.
            return stickers?.length() ?: 0
        }
    }

}
