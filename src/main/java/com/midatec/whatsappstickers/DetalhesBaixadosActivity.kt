/*
 * Builds the pack detail screen from one JSON object passed in the launching intent. It adds one
 * square ImageView per sticker and lets Glide fetch each image into it.
 */
package com.midatec.whatsappstickers

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import org.json.JSONObject

/** A pack's details: its name, its publisher and every sticker, from the pack JSON under "conteudo". */
class DetalhesBaixadosActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detalhes_baixados)

        // The extra must be present and must hold valid JSON; a missing extra, or a missing key
        // read below, throws while the screen is being created.
        val pacote = JSONObject(intent.getStringExtra("conteudo")!!)
        title = pacote.getString("name")
        findViewById<TextView>(R.id.nome).text = pacote.getString("name")
        findViewById<TextView>(R.id.publisher).text = pacote.getString("publisher")

        val lista: LinearLayout = findViewById(R.id.stickers)
        // 128 dp converted to pixels, e.g. 256 at a display density of 2.0.
        val lado = (128 * resources.displayMetrics.density).toInt()
        val stickers = pacote.getJSONArray("stickers")
        for (i in 0 until stickers.length()) {
            val imagem = ImageView(this)
            lista.addView(imagem, LinearLayout.LayoutParams(lado, lado))
            // The image address is the pack's referencia followed directly by the sticker's array
            // entry.
            Glide.with(this).load(pacote.getString("referencia") + stickers[i]).into(imagem)
        }
    }
}
