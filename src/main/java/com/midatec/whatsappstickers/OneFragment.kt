/*
 * Shows a paged, scrollable list of animated sticker packs fetched as JSON over HTTP, and marks
 * packs that are already stored locally or whitelisted. onResume collects the identifiers of local
 * packs and starts the first fetch when nothing is loaded yet. carregar requests the page at
 * offset carregados. On success, the main thread appends the results to the ddata string, rebuilds
 * stickers from it and refreshes PhotoAdapter. A scroll listener calls carregar again once the
 * list reaches its bottom, and the carregando flag keeps at most one request in flight.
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
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class OneFragment : Fragment() {
    private var mAdView: AdView? = null
    var rcv: RecyclerView? = null
    /**
     * Stays null until the first page parses; getItemCount returns 0 while null, and onResume uses
     * null to decide whether to fetch.
     */
    var stickers: JSONArray? = null
    var loading: RelativeLayout? = null
    var carregados = 0
    /**
     * True while a request is pending; carregar only logs while it is set, and each callback path
     * below clears it.
     */
    var carregando = false
    /**
     * Filled by onResume and only read through contains, so repeated entries from later resumes
     * don't change any result.
     */
    val identifiers = ArrayList<String>()
    /**
     * JSON text of every pack loaded so far; starting as an empty array lets the first page be
     * appended the same way as later ones.
     */
    var ddata = "[]"
    /**
     * OkHttp callbacks run off the main thread, so view and adapter updates are posted through
     * this main-looper handler.
     */
    var UIHandler = Handler(Looper.getMainLooper())

    override fun onResume() {
        super.onResume()
        val stickerPacks = StickerPacksManager.getStickerPacks(context)
        for (i in stickerPacks.indices) {
            identifiers.add(stickerPacks[i].identifier)
        }
        carregando = false
        // Only fetches when nothing is loaded, so coming back to the fragment keeps the current
        // list and offset.
        if (stickers == null) carregar(carregados)
    }

    var posicao = 1

    // Fetches the next page of packs starting at the given offset and appends it to the loaded list.
    fun carregar(pagina: Int) {
        if (!carregando) {
            // Set before the request is enqueued, so scroll events that arrive while waiting are
            // ignored.
            carregando = true
            loading!!.visibility = View.VISIBLE
            Log.e("Foisim", "aa")
            val client = OkHttpClient()
            // For example, with 40 packs loaded and a device set to Portuguese, the query becomes
            // i=40&l=pt&type=animated plus the package constant.
            val url = "https://new.stickers.example/figurinhas/?i=" + pagina +
                    "&l=" + Locale.getDefault().language + "&type=animated&app=" + Constants.packageapp
            val request = Request.Builder()
                .url(url)
                .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    carregando = false
                    // The flag is cleared first so the recursive call passes the guard, then the
                    // same offset is requested again right away.
                    carregar(pagina)
                    Log.e("Deu", "Merda")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        try {
                            // The body is read fully on the background thread, and only the
                            // resulting string is posted to the main thread.
                            val data = response.body!!.string()
                            runOnUI {
                                loading!!.visibility = View.GONE
                                try {
                                    val array = JSONArray(data)
                                    // The accumulated list is reparsed from ddata and the new
                                    // objects are appended, so a page adds to what is shown.
                                    val dataWas = JSONArray(ddata)
                                    for (p in 0 until array.length()) {
                                        dataWas.put(array.getJSONObject(p))
                                    }
                                    // carregados becomes the offset for the next request. For
                                    // example, two pages of 20 packs leave carregados at 40, and
                                    // the next call asks for i=40.
                                    carregados += array.length()
                                    ddata = dataWas.toString()
                                    // stickers is parsed fresh from ddata, so the adapter reads a
                                    // separate array from the one built above.
                                    stickers = JSONArray(ddata)
                                    carregando = false
                                } catch (ignored: Exception) {
                                    carregando = false
                                }
                                // Runs after both success and parse failure.
                                rcv!!.adapter?.notifyDataSetChanged()
                            }
                        } catch (e: IOException) {
                            carregando = false
                            carregar(pagina)
                        }
                    } else {
                        // A non-success status is not retried here; carregados is unchanged, so
                        // the next bottom scroll requests the same offset.
                        response.close()
                        carregando = false
                    }
                }
            })
        } else {
            Log.e("DeuBIzil", "aa")
        }
    }

    /**
     * onBindViewHolder reads only key 1; while that entry is absent, it loads the sticker images
     * with Glide instead.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()
    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_one, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(Detalhes().cn)
        loading = view.findViewById(R.id.loading)
        loading!!.visibility = View.VISIBLE
        rcv = recyclerView
        rcv!!.adapter = PhotoAdapter()
        rcv!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false at the bottom; requiring the idle state as well
                // means one fetch per stop rather than one per scroll event.
                if (!recyclerView.canScrollVertically(1)) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) carregar(carregados)
                }
            }
        })
        return view
    }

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

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // stickers is non-null whenever getItemCount is above 0, so photo is set for every
            // bound row.
            val photo = if (stickers != null) stickers!!.getJSONObject(position) else null
            val thumbnail = photoThumbnails[1]
            // All five images are first set to the same thumbnail, which also clears images left
            // over in a recycled holder.
            holder.imageView.setImageBitmap(thumbnail)
            holder.imageView2.setImageBitmap(thumbnail)
            holder.imageView3.setImageBitmap(thumbnail)
            holder.imageView4.setImageBitmap(thumbnail)
            holder.imageView5.setImageBitmap(thumbnail)
            holder.tbaixar.tag = photo
            holder.tbaixar.text = resources.getString(R.string.baixar)
            holder.tinstalado.text = resources.getString(R.string.adicionado)
            // Holders are reused, so the download and added layouts are reset before the checks
            // below.
            holder.lbaixar.visibility = View.VISIBLE
            holder.ladicionado.visibility = View.GONE
            holder.linear.setOnClickListener {
                val b = Bundle()
                // The whole pack object is passed as JSON text under "conteudo" to the details
                // activity.
                b.putString("conteudo", photo.toString())
                val intent = Intent(context, DetalhesBaixadosActivity::class.java)
                intent.putExtras(b)
                startActivity(intent)
            }
            // A pack already stored locally shows the add label instead of the download label.
            if (identifiers.contains(photo?.getString("identifier"))) {
                holder.tbaixar.text = resources.getString(R.string.adicionar)
            }
            if (identifiers.contains(photo?.getString("identifier"))) {
                // A stored pack that also passes the whitelist check hides the download layout and
                // shows the added one.
                if (WhitelistCheck.isWhitelisted(
                        context!!,
                        photo?.getString("identifier").toString()
                    )
                ) {
                    holder.lbaixar.visibility = View.GONE
                    holder.ladicionado.visibility = View.VISIBLE
                } else holder.tbaixar.text = resources.getString(R.string.adicionar)
            }
            if (thumbnail == null) {
                // Each image URL is the pack's referencia prefix followed by the sticker entry at
                // that index.
                val jsonArray = photo!!.getJSONArray("stickers")
                val imgs = photo.getString("referencia")
                if (jsonArray.length() > 0) {
                    // Loads at most five previews; with fewer stickers the missing indices are
                    // skipped. For example, three stickers fill imageView to imageView3, and
                    // imageView4 and imageView5 keep the thumbnail set above.
                    for (i in 0..4) {
                        if (i < 5 && jsonArray.length() < 5) {
                            if (i >= jsonArray.length()) continue
                        }
                        when (i) {
                            0 -> Glide.with(
                                context!!
                            ).load(imgs + jsonArray[i]).into(holder.imageView)
                            1 -> Glide.with(
                                context!!
                            ).load(imgs + jsonArray[i]).into(holder.imageView2)
                            2 -> Glide.with(
                                context!!
                            ).load(imgs + jsonArray[i]).into(holder.imageView3)
                            3 -> Glide.with(
                                context!!
                            ).load(imgs + jsonArray[i]).into(holder.imageView4)
                            4 -> Glide.with(
                                context!!
                            ).load(imgs + jsonArray[i]).into(holder.imageView5)
                        }
                    }
                }
            }
            holder.nome.text = photo?.getString("name")
            holder.criador.text = if (photo != null) photo.getString("publisher") else null
        }

        override fun getItemCount(): Int {
            // Counts every pack loaded across all pages.
            return if (stickers != null) stickers!!.length() else 0
        }
    }
}
