// Stand-in for the four sticker hosts the app calls (new.stickers.example, api.figurinhas.example,
// stickers.example, stickers-search.example, over https on 443), which can't be had here. stubs/hosts points their names at this machine; the answers are computed from the packs in
// stubs/data/packs.json and the placeholder images in stubs/data/img/.
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StickerServers {
    /** Packs of one type per page of figurinhas/: fewer than each type has, so paging shows. */
    const val PAGE = 2
    private val HOSTS = listOf("new.stickers.example", "api.figurinhas.example", "stickers.example", "stickers-search.example")

    /** While true, every connection is dropped at once, as by a host that can't be reached. */
    @Volatile var offline = false
    /** How many of the next page requests (figurinhas/) are answered with an error status. */
    @Volatile var erros = 0
    /** Each request's host and path, in order. */
    val served = CopyOnWriteArrayList<String>()

    private val data = File("stubs/data")
    val packs: List<JSONObject> = JSONArray(File(data, "packs.json").readText()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    private val dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
        override fun peek(): MockResponse =
            if (offline) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else super.peek()

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            val url = request.requestUrl!!
            served.add((request.getHeader(":authority") ?: request.getHeader("Host")) + request.path)
            if (erros > 0 && url.encodedPath == "/figurinhas/") return MockResponse().setResponseCode(500).also { erros-- }
            return when (url.encodedPath) {
                "/figurinhas/" -> json(packs.filter { it.getString("type") == url.queryParameter("type") }
                    .drop(url.queryParameter("i")!!.toInt()).take(PAGE))
                "/pacotes/contents.json" -> json(packs)
                "/busca.php" -> {
                    val q = url.queryParameter("q")!!
                    json(packs.filter {
                        it.getString("name").contains(q, true) || it.getString("publisher").contains(q, true)
                    })
                }
                else -> packFile(url.encodedPath)
            }
        }
    }

    private fun json(list: List<JSONObject>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(JSONArray(list).toString())

    /** A pack's zip (all its sticker files) or one sticker file, under the pack's referencia. */
    private fun packFile(path: String): MockResponse {
        val pack = packs.firstOrNull { path.startsWith(it.getString("referencia").substringAfter(".example")) }
            ?: return MockResponse().setResponseCode(404)
        val name = path.substringAfterLast('/')
        val stickers = pack.getJSONArray("stickers").let { a -> (0 until a.length()).map { a.getString(it) } }
        val body = when (name) {
            pack.getString("zip") -> ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { zip ->
                    for (s in stickers) {
                        zip.putNextEntry(ZipEntry(s))
                        zip.write(File(data, "img/$s").readBytes())
                    }
                }
            }.toByteArray()
            in stickers -> File(data, "img/$name").readBytes()
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Buffer().write(body))
    }

    /** Starts the server once per JVM, and makes the JVM trust their certificate. */
    fun start() = started

    private val started: Boolean by lazy {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val cert = HeldCertificate.Builder().apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .signedBy(ca).build()
        val trust = File.createTempFile("stickers-ca", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", ca.certificate)
            trust.outputStream().use { store(it, "stickers".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stickers")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val local = InetAddress.getByName("127.0.0.1")
        MockWebServer().apply {
            dispatcher = this@StickerServers.dispatcher
            useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            start(local, 443)
        }
        true
    }
}
