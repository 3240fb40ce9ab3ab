/*
 * Fetches pages of sticker packs as JSON with OkHttp and lists each pack as a row in a
 * RecyclerView. onResume records the identifiers of the packs StickerPacksManager returns and
 * starts the first fetch while nothing has loaded yet. Scrolling to the bottom fetches the next
 * page. Network callbacks run off the main thread and post their work through UIHandler, which
 * merges each page into ddata and stickers and then refreshes the adapter. Each row shows the pack
 * name, its publisher and up to five preview images, and its labels depend on identifiers and
 * WhitelistCheck.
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
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

class Memes2Fragment : Fragment() {

    /**
     * Grows on every onResume and is never cleared, so it can hold repeated entries. It is only
     * queried with contains, which repeats do not affect.
     */
    val identifiers = ArrayList<String>();
    var stickers: JSONArray? = null; //Essa variável vai conter todos os stickers que são exibidos no aplicativo devem ser atualizados sempre as novas atualizações.
    var carregados: Int = 0;
 /**
  * JSON text of every pack merged so far, starting as an empty array. Each page parses it, appends
  * to it and writes it back.
  */
 var ddata: String = "[]";

    var rcv: RecyclerView? = null;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread, where views may be
     * changed.
     */
    var UIHandler: Handler = Handler(Looper.getMainLooper())
    var loading: RelativeLayout? = null; //variável para orientar quando for carregar ao lado inferior...

    var carregando: Boolean = false //variável boleana para definir se o app está carregando...
    private var mAdView: AdView? = null;
    var posicao = 1;

    val photoThumbnails: HashMap<Int, Bitmap> = hashMapOf()

    /**
     * stickers stays null until the first page parses. Coming back after a successful load
     * therefore does not fetch from offset 0 again.
     */
    override fun onResume() {
        super.onResume()
        val stickerPacks = StickerPacksManager.getStickerPacks(context);
        for(i in 0..stickerPacks.size - 1){
            val pt: StickerPack = stickerPacks.get(i);
            identifiers.add(pt.identifier);
        }
        this.carregando = false; //a variável carregando se(true) então adicionará para da proxima vez que for carregar não carregar de novo...
        if(stickers == null){
            carregar(carregados);
        }
    };

    /**
     * Requests the page that starts at offset inicio. A successful reply is appended to what is
     * already loaded and is never used to replace it.
     */
    fun carregar(inicio: Int) {
        // carregando blocks overlapping requests, and a call made while a fetch is running only
        // logs. It is cleared after a page is merged or fails to parse, on resume, on an error
        // status, and before retrying a failed request or body read.
        if (carregando == false) {
            carregando = true;
            // loading is assigned in onCreateView, and a load that starts before then throws here.
            loading!!.visibility = View.VISIBLE;
            Log.e("Foisim","aa")
            val client = OkHttpClient();
            val language = Locale.getDefault().language;
            val request: Request = Request.Builder()
                .url("https://api.figurinhas.example/figurinhas/?i="+inicio+"&l="+language+"&type=static"+"&app="+Constants.packageapp)
                .build();
            // enqueue delivers its callbacks on an OkHttp worker thread, which is why view changes
            // below go through runOnUI.
            client.newCall(request).enqueue(object : Callback {
                // The flag is cleared before the retry so it can pass the guard. The same offset
                // is requested again at once, and there is no delay or retry limit.
                override fun onFailure(call: Call, e: IOException) {
                    carregando = false;
                    carregar(inicio);
                    Log.e("Deu","Merda");
                }

                override fun onResponse(call: Call, response: Response) {
                    if(response.isSuccessful) {
                        try {
                            // The body is read here on the worker thread. An IOException during
                            // the read sends control to the retry in the catch below.
                            val data = response.body!!.string();
                            runOnUI(Runnable {
                                loading!!.visibility = View.GONE;
                                try {
                                    // If this or the merge throws, the catch only clears the flag.
                                    // The spinner is already hidden, and the adapter is still
                                    // notified with the old data.
                                    val stickerData = JSONArray(data);
                                    val currentData = JSONArray(ddata);
                                    var arrayLength = stickerData.length();
                                    // Every object of the new page is appended after the earlier
                                    // ones. For example, 10 stored packs plus a page of 10 gives
                                    // 20 packs in order.
                                    for (jj in 0..arrayLength - 1) {
                                        currentData.put(stickerData.getJSONObject(jj));
                                    }
                                    // carregados counts every pack received so far and is sent as
                                    // the i offset of the next request, so two pages of 10 make
                                    // the next call ask for i=20.
                                    carregados += stickerData.length();
                                    ddata = currentData.toString();
                                    // Reparsed from the merged text, so getItemCount and
                                    // onBindViewHolder see the new total.
                                    stickers = JSONArray(ddata);
                                    carregando = false;
                                } catch (se: Exception) {
                                    carregando = false;
                                }
                                rcv!!.adapter?.notifyDataSetChanged();
                                });
                            } catch (e: IOException) {
                                carregando = false;
                                carregar(inicio);
                            }
                        } else {
                            // A non-success status closes the response and clears the flag without
                            // retrying. The next bottom scroll asks for the same offset again.
                            response.close();
                            carregando = false;
                        }
                    }
             });
        }else{
            Log.e("DeuBIzil","aa");
        }
    };



    /**
     * Queues the runnable on the main looper and returns at once.
     */
    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        return;
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_one, container, false
        )
        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        val lln = LinearLayoutManager(Detalhes().cn)
        rv.setLayoutManager(lln);
        // carregar dereferences loading, so this assignment must happen before any fetch starts.
        loading = view.findViewById(R.id.loading);
        loading!!.visibility = View.VISIBLE;
        rcv = rv;
        rv.adapter = PhotoAdapter()
        rv.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot move further down. Together
                // with the idle state, this asks for the page after the carregados packs already
                // received. The guard in carregar drops the request while a fetch is still
                // running.
                if(!rv.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    carregar(carregados);
                }
            }

        });
        return view
    }


    /**
     * Holds the views of one item_photo row: five preview slots, name and publisher text, and two
     * alternative label layouts.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView);
        val imageView2: ImageView = view.findViewById(R.id.imageView2);
        val imageView3: ImageView = view.findViewById(R.id.imageView3);
        val imageView4: ImageView = view.findViewById(R.id.imageView4);
        val imageView5: ImageView = view.findViewById(R.id.imageView5);
        val nome: TextView = view.findViewById(R.id.textView);
        val criador: TextView = view.findViewById(R.id.textView2);
        val linear: LinearLayout = view.findViewById(R.id.lna);
        val tbaixar: TextView = view.findViewById(R.id.tbaixar);
        val tinstalado: TextView = view.findViewById(R.id.instalado);
        val lbaixar: LinearLayout = view.findViewById(R.id.lbaixar);
        val ladicionado: LinearLayout = view.findViewById(R.id.ladicionado);
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            return PhotoViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_photo, parent, false)
            )
        }

        /**
         * Holders are recycled, so the labels and their visibility are reset to the download state
         * on every bind before the checks below change them.
         */
        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val obj = this@Memes2Fragment.stickers?.getJSONObject(position);
            // The bitmap stored under key 1 is put into all five slots. When there is none, the
            // Glide branch below fills the slots instead.
            var bitmap = photoThumbnails[1];
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView2.setImageBitmap(bitmap);
            holder.imageView3.setImageBitmap(bitmap);
            holder.imageView4.setImageBitmap(bitmap);
            holder.imageView5.setImageBitmap(bitmap);
            // The tag keeps the bound pack object on the download label.
            holder.tbaixar.setTag(obj);
            holder.tbaixar.text = this@Memes2Fragment.resources.getString(R.string.baixar);
            holder.tinstalado.text = this@Memes2Fragment.resources.getString(R.string.adicionado);
            holder.lbaixar.visibility = View.VISIBLE;
            holder.ladicionado.visibility = View.GONE;
            // The whole pack is sent as JSON text under "conteudo" to DetalhesBaixadosActivity.
            holder.linear.setOnClickListener(View.OnClickListener {
                val bundle = Bundle();
                bundle.putString("conteudo",obj.toString());
                val intent = Intent(context, DetalhesBaixadosActivity::class.java);
                intent.putExtras(bundle);
                startActivity(intent);
            });
            // A pack whose identifier is among the recorded ones gets the adicionar label. If
            // WhitelistCheck also accepts it, the download layout is swapped for the added layout.
            if(identifiers.contains(obj?.getString("identifier"))){
                holder.tbaixar.text = this@Memes2Fragment.resources.getString(R.string.adicionar);
            };
            if(identifiers.contains(obj?.getString("identifier")) && WhitelistCheck.isWhitelisted(context!!,obj?.getString("identifier").toString())){
                holder.lbaixar.visibility = View.GONE;
                holder.ladicionado.visibility = View.VISIBLE;
            }else if(identifiers.contains(obj?.getString("identifier"))){
                holder.tbaixar.text = this@Memes2Fragment.resources.getString(R.string.adicionar);
            }
            if (bitmap == null) {
                // Each preview URL is referencia with the sticker entry appended. For example, a
                // prefix ending in a slash followed by a file name gives the full address.
                val stickArray: JSONArray = obj!!.getJSONArray("stickers");
                val ref: String = obj.getString("referencia");
                // An empty stickers array loads nothing, and the slots keep the bitmap set above.
                if(stickArray.length() > 0) {
                    // Only the first five stickers are previewed
                    for (i in 0..4) {
                        // With fewer than five stickers, indices past the end are skipped, so 3
                        // stickers fill imageView to imageView3 and leave the last two empty.
                        if (i >= 5 || stickArray.length() < 5) {
                            if (i >= stickArray.length()) continue
                        }
                        if (i == 0) {
                            Glide.with(context!!).load(ref + stickArray.get(i))
                                .into(holder.imageView)
                        } else if (i == 1) {
                            Glide.with(context!!).load(ref + stickArray.get(i))
                                .into(holder.imageView2)
                        } else if (i == 2) {
                            Glide.with(context!!).load(ref + stickArray.get(i))
                                .into(holder.imageView3)
                        } else if (i == 3) {
                            Glide.with(context!!).load(ref + stickArray.get(i))
                                .into(holder.imageView4)
                        } else if (i == 4) {
                            Glide.with(context!!).load(ref + stickArray.get(i))
                                .into(holder.imageView5)
                        }
                    }
                }
            }
            holder.nome.setText(obj?.getString("name"));
            holder.criador.setText(obj?.getString("publisher"));
        }

        /**
         * Reports 0 until the first page has parsed and stickers is set.
         */
        override fun getItemCount(): Int {
           return stickers?.length() ?: 0;
        }
    }
};
