/*
 * Shows a list of sticker packs fetched as a JSON array over HTTP, and marks the packs that are
 * already present on the device. On each resume it gathers the identifiers of local packs. If no
 * array is loaded yet, it queues an OkHttp request, and the response is parsed on the main thread
 * into stickers before the adapter is refreshed. The inner adapter reads stickers by position, so
 * it shows no rows until a parse succeeds. Each row shows a name, a publisher and up to five
 * preview images, and a tap opens a details activity with that row's JSON.
 */
package com.midatec.whatsappstickers

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

class Premium: Fragment() {
    private var mAdView: AdView? = null
    var rcv: RecyclerView? = null
    var loading: RelativeLayout? = null
    /**
     * Parsed pack list, where null means not fetched yet and the adapter shows zero rows.
     */
    var stickers: JSONArray? = null
    /**
     * Identifiers of the packs found by StickerPacksManager, appended on every resume; a row whose
     * "identifier" is in this list counts as present.
     */
    val identifiers = ArrayList<String>()

    override fun onResume() {
        super.onResume()
        val stickerPacks = StickerPacksManager.getStickerPacks(context)
        for (i in stickerPacks.indices) {
            identifiers.add(stickerPacks.get(i).identifier)
        }
        // The request is made only while stickers is null, so after a successful parse a later
        // resume just hides the spinner.
        if (stickers == null){
            loading!!.visibility = View.VISIBLE
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url("https://stickers.example/pacotes/contents.json")
                .build()
            // enqueue calls back on an OkHttp background thread, so all view and adapter work is
            // handed to runOnUI.
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.i("Erro", "sim")
                }

                @Throws(IOException::class)
                override fun onResponse(
                    call: Call,
                    response: Response
                ) {
                    // A non-success status closes the response and throws inside the callback, so
                    // the spinner stays visible and stickers stays null.
                    if (!response.isSuccessful){response.close(); throw IOException("Unexpected code $response")}
                    // The whole body is read into a string on the background thread before moving
                    // to the UI thread.
                    val responseData = response.body!!.string()
                    // Posted to the main looper because views and notifyDataSetChanged must be
                    // touched on the UI thread.
                    runOnUI {
                        loading!!.visibility = View.GONE
                        // If the body is not a valid JSON array, stickers stays null, the list
                        // stays empty and the next resume requests again.
                        try {
                            stickers = JSONArray(responseData)
                        } catch (e: Exception) {

                        }
                        // The adapter then asks getItemCount again, which now returns the array
                        // length.
                        rcv!!.adapter?.notifyDataSetChanged()
                    }
                }
            })
        } else {
            loading!!.visibility = View.GONE
        }

    }

    /**
     * Bound to the main looper, so runOnUI can move work off the network thread.
     */
    var UIHandler: Handler = Handler(Looper.getMainLooper())

    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, icicle: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_one, container, false);
        var recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(Detalhes().cn)
        loading = view.findViewById(R.id.loading)
        // The spinner stays until onResume hides it, either at once or when the response arrives.
        loading!!.visibility = View.VISIBLE
        rcv = recyclerView
        // The adapter is attached before any data exists and reports zero items until stickers is
        // set.
        rcv?.adapter = PhotoAdapter()
        return view
    }

    /**
     * Holds one row's five preview images, its name and publisher texts, and the two layouts
     * lbaixar and ladicionado, of which one is shown at a time.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val imageView2: ImageView = view.findViewById(R.id.imageView2)
        val imageView3: ImageView = view.findViewById(R.id.imageView3)
        val imageView4: ImageView = view.findViewById(R.id.imageView4)
        val imageView5: ImageView = view.findViewById(R.id.imageView5)
        val nome: TextView = view.findViewById(R.id.textView)
        val criador: TextView = view.findViewById(R.id.textView2)
        val linear: LinearLayout = view.findViewById(R.id.lna)
        val tbaixar: TextView = view.findViewById(R.id.tbaixar)
        val tinstalado: TextView = view.findViewById(R.id.instalado)
        val lbaixar: LinearLayout = view.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout = view.findViewById(R.id.ladicionado)
    }
    /**
     * Only key 1 is read in onBindViewHolder; while that key has no entry, the previews come from
     * Picasso.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()
    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
        override fun getItemCount(): Int {
            return if (stickers != null) stickers?.length()!! else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_premium, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // Each element of the array is a JSON object that describes one pack.
            val json = if (stickers != null) stickers?.getJSONObject(position) else null
            val bitmap = photoThumbnails[1]
            holder.imageView.setImageBitmap(bitmap)
            holder.imageView2.setImageBitmap(bitmap)
            holder.imageView3.setImageBitmap(bitmap)
            holder.imageView4.setImageBitmap(bitmap)
            holder.imageView5.setImageBitmap(bitmap)
            holder.tbaixar.tag = json
            holder.tbaixar.text = "1"
            holder.tinstalado.text = resources.getString(R.string.adicionado)
            // Both layouts are reset on every bind because holders are recycled and a previous row
            // may have left them switched.
            holder.lbaixar.visibility = View.VISIBLE
            holder.ladicionado.visibility = View.GONE
            // Sends the pack's JSON text under "conteudo" to DetalhesBaixadosActivity.
            holder.linear.setOnClickListener { v ->
                val bundle = Bundle()
                bundle.putString("conteudo", "$json")
                val intent = Intent(context, DetalhesBaixadosActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            if (identifiers.contains(json?.getString("identifier"))) {
                holder.tbaixar.text = resources.getString(R.string.adicionar)
            }
            // A pack that is present and whitelisted by WhitelistCheck swaps lbaixar for
            // ladicionado. A pack that is present but not whitelisted keeps lbaixar with the
            // adicionar label.
            if (identifiers.contains(json?.getString("identifier"))) {
                if (WhitelistCheck.isWhitelisted(context!!, "${json?.getString("identifier")}")) {
                    holder.lbaixar.visibility = View.GONE
                    holder.ladicionado.visibility = View.VISIBLE
                } else {
                    holder.tbaixar.text = resources.getString(R.string.adicionar)
                }
            }
                // Each preview URL is "referencia" joined with a sticker entry, so "base/" and
                // "s1.webp" give "base/s1.webp".
                if (bitmap == null) {
                    val jarray = json!!.getJSONArray("stickers")
                    if (jarray.length() > 0) {
                        // Entries 0 to 2 are read directly once the array is not empty. imageView4
                        // and imageView5 are filled only past three and four entries, so four
                        // stickers fill imageView through imageView4.
                        Picasso.get().load(json.getString("referencia") + jarray.get(0))
                            .into(holder.imageView)
                        Picasso.get().load(json.getString("referencia") + jarray.get(1))
                            .into(holder.imageView2)
                        Picasso.get().load(json.getString("referencia") + jarray.get(2))
                            .into(holder.imageView3)
                        if (jarray.length() > 3) {
                            Picasso.get().load(json.getString("referencia") + jarray.get(3))
                                .into(holder.imageView4)
                        }
                        if (jarray.length() > 4) {
                            Picasso.get().load(json.getString("referencia") + jarray.get(4))
                                .into(holder.imageView5)
                        }

                    }
                }
            holder.nome.text = json?.getString("name")
            holder.criador.text = json?.getString("publisher")

        }
    }
}
