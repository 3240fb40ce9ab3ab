/*
 * Shows a list of sticker packs downloaded as a JSON array and marks the packs that are already
 * present on the device. onResume gathers the identifiers of local packs. If no list is held yet,
 * it downloads the JSON on an OkHttp worker thread and posts the parsing and the adapter refresh
 * back to the main thread through runOnUI. onResume relies on onCreateView having set rcv and
 * loading, which it dereferences with !!, and the fragment lifecycle runs onCreateView first.
 * PhotoAdapter reads the shared stickers and identifiers fields to bind each row, loads up to five
 * preview images with Glide, and opens DetalhesBaixadosActivity with the row's JSON when a row is
 * tapped.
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
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class MemesFragment : Fragment()
{
    /**
     * Null means the list has not been parsed yet: onResume then starts a download, and
     * getItemCount reports zero rows.
     */
    var stickers: JSONArray?      = null
    /**
     * Identifiers of the packs StickerPacksManager reports; the adapter checks membership here to
     * pick the button text and whether the added layout is shown.
     */
    val identifiers               = ArrayList<String>()
    /**
     * Bound to the main looper, so runnables posted from network callbacks can safely touch views.
     */
    var UIHandler: Handler        = Handler(Looper.getMainLooper())
    /**
     * Read only at key 1 by onBindViewHolder; when that entry is null, the adapter fetches
     * previews with Glide instead.
     */
    val photoThumbnails           = HashMap<Int, Bitmap>()
    /**
     * Assigned in onCreateView and refreshed from the download callback.
     */
    var rcv: RecyclerView?        = null
    var loading: RelativeLayout?     = null
    private var mAdView: AdView? = null

    override fun onResume()
    {
        super.onResume()

        var packs: MutableList<StickerPack> = StickerPacksManager.getStickerPacks(context)
        for(i in 0 until packs.size)
        {
            identifiers.add(packs[i].identifier)
        }

        // A list kept from an earlier resume skips the network and only hides the spinner.
        if(stickers == null)
        {
            loading!!.visibility = View.VISIBLE

            val client = OkHttpClient()
            val request = Request.Builder()
            request.url("https://stickers.example/pacotes/contents.json")

            // enqueue returns at once and runs the callback on an OkHttp thread, which is why view
            // work is handed to runOnUI.
            client.newCall(request.build()).enqueue(object: Callback
            {
                // Only logs, so the spinner stays visible and the list stays empty.
                override fun onFailure(call: Call, e: IOException)
                {
                    Log.i("Erro", "sim")
                }

                override fun onResponse(call: Call, response: Response)
                {
                    // A non-2xx status closes the response and throws on the callback thread,
                    // before any UI update is posted.
                    if (!response.isSuccessful)
                    {
                        response.close()
                        throw IOException("Unexpected code $response")
                    }

                    val responseBody    = response.body!!
                    // string() reads the whole body into memory on the worker thread, so the main
                    // thread gets a finished String.
                    val content: String = responseBody.string()

                    runOnUI(Runnable {
                        loading!!.visibility = View.GONE

                        // If parsing fails, stickers stays null, so the spinner is hidden but the
                        // list shows no rows.
                        try
                        {
                            stickers = JSONArray(content)
                        }
                        catch(e: Exception)
                        {

                        }

                        // Makes getItemCount re-read the new array length and rebind every visible
                        // row.
                        rcv!!.adapter?.notifyDataSetChanged()
                    })
                }
            })
        }
        else
        {
            loading!!.visibility = View.GONE
        }
    }

    /**
     * Queues the runnable on the main thread; it runs after the current main-thread work finishes.
     */
    fun runOnUI(runnable: Runnable)
    {
        UIHandler.post(runnable)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view: View        = inflater.inflate(R.layout.fragment_one, container, false)
        val rcv: RecyclerView = view.findViewById(R.id.recyclerView)

        rcv.layoutManager = LinearLayoutManager(Detalhes().cn)

        loading = view.findViewById(R.id.loading)
        loading!!.visibility = View.VISIBLE

        this.rcv = rcv
        // The adapter is attached before any data arrives; it shows zero items until the download
        // succeeds.
        rcv.adapter = PhotoAdapter()

        return view
    }

    /**
     * Looks up every child view once per inflated row so that binding avoids repeated findViewById
     * calls.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val imageView: ImageView   = view.findViewById(R.id.imageView)
        val imageView2: ImageView  = view.findViewById(R.id.imageView2)
        val imageView3: ImageView  = view.findViewById(R.id.imageView3)
        val imageView4: ImageView  = view.findViewById(R.id.imageView4)
        val imageView5: ImageView  = view.findViewById(R.id.imageView5)
        val nome: TextView         = view.findViewById(R.id.textView)
        val criador: TextView      = view.findViewById(R.id.textView2)
        val linear: LinearLayout   = view.findViewById(R.id.lna)
        val tbaixar: TextView      = view.findViewById(R.id.tbaixar)
        val tinstalado: TextView   = view.findViewById(R.id.instalado)
        val lbaixar: LinearLayout  = view.findViewById(R.id.lbaixar)
        val ladicionado: LinearLayout  = view.findViewById(R.id.ladicionado)
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder
        {
            val inflate: View = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(inflate)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int)
        {
            // The adapter position is used directly as the index into the JSON array.
            var photo: JSONObject? = stickers?.getJSONObject(position)

            val bitmap = photoThumbnails[1]

            holder.imageView.setImageBitmap(bitmap)
            holder.imageView2.setImageBitmap(bitmap)
            holder.imageView3.setImageBitmap(bitmap)
            holder.imageView4.setImageBitmap(bitmap)
            holder.imageView5.setImageBitmap(bitmap)

            holder.tbaixar.setTag(photo)
            // Defaults are reset on every bind because recycled holders keep the text and
            // visibility of the row they showed before.
            holder.tbaixar.text     = resources.getString(R.string.baixar)
            holder.tinstalado.text  = resources.getString(R.string.adicionado)
            holder.lbaixar.visibility       = View.VISIBLE
            holder.ladicionado.visibility   = View.GONE

            // The listener captures this row's photo and passes it as a JSON string under the key
            // conteudo.
            holder.linear.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("conteudo", photo.toString())
                val intent = Intent(context, DetalhesBaixadosActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }

            if(identifiers.contains(photo?.getString("identifier")))
            {
                holder.tbaixar.text     = resources.getString(R.string.adicionar)
            }

            // The added layout is shown only for packs that are both local and whitelisted; other
            // local packs show adicionar, and non-local packs keep baixar.
            if(identifiers.contains(photo?.getString("identifier")) && WhitelistCheck.isWhitelisted(context!!, photo?.getString("identifier").toString()))
            {
                holder.lbaixar.visibility       = View.GONE
                holder.ladicionado.visibility   = View.VISIBLE
            }
            else
            {
                if(identifiers.contains(photo?.getString("identifier")))
                {
                    holder.tbaixar.text = resources.getString(R.string.adicionar)
                }

            }

            if(bitmap == null)
            {
                val jarr = photo!!.getJSONArray("stickers")
                val ref  = photo!!.getString("referencia")

                if (jarr.length() > 0)
                {
                    // Load the first stickers of the pack as previews
                    var x = 0
                    // With 3 stickers, x runs 0..2. With 8 stickers, the second clause keeps the
                    // loop going up to x=7, but iterations past 4 match no branch and load
                    // nothing.
                    while ((x < 5 && jarr.length() >= 5) || x < jarr.length())
                    {
                        when (x)
                        {
                            // Each preview URL is the pack's referencia prefix followed by the
                            // sticker entry from the array.
                            0 -> Glide.with(context!!).load(ref + jarr.get(x)).into(holder.imageView)
                            1 -> Glide.with(context!!).load(ref + jarr.get(x)).into(holder.imageView2)
                            2 -> Glide.with(context!!).load(ref + jarr.get(x)).into(holder.imageView3)
                            3 -> Glide.with(context!!).load(ref + jarr.get(x)).into(holder.imageView4)
                            4 -> Glide.with(context!!).load(ref + jarr.get(x)).into(holder.imageView5)
                        }
                        x++
                    }
                }
            }

            holder.nome.text = photo?.getString("name")
            holder.criador.text = photo?.getString("publisher")
        }

        override fun getItemCount(): Int
        {
            // Returns zero until a download has parsed successfully.
            return if(stickers != null)
            {
                stickers!!.length()
            }
            else 0
        }
    }
}
