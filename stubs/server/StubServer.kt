// A replacement for the station-list server and the stations' streams, which can't be had here:
// a small HTTP server on 127.0.0.1 that serves stubs/server/radios.json at the paths of
// R.string.radios_url and R.string.fallback_radios_url, endless generated WAV streams under
// /stream/, HLS playlists of generated ADTS-AAC segments under /hls/, a PNG for each station
// under /image/, and a 404 for anything else (such as one station's ch_url under /gone/).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object StubServer {
    private const val SAMPLE_RATE = 8000
    private const val SEGMENT_SECONDS = 2
    private const val SEGMENTS = 900

    /** The path of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** What the primary list path answers instead of the list, when a test sets it. */
    @Volatile
    var primaryStatus = 200

    @Volatile
    var primaryBody: String? = null

    private var server: HttpServer? = null

    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        when {
            path == "/radios.json" && (primaryBody != null || primaryStatus != 200) ->
                send(exchange, primaryStatus, primaryBody?.toByteArray() ?: ByteArray(0))
            path == "/radios.json" || path == "/fallback/radios.json" ->
                send(exchange, 200, File("stubs/server/radios.json").readBytes())
            path.startsWith("/stream/") && path.endsWith(".wav") -> streamWav(exchange, path.hashCode())
            path.startsWith("/hls/") && path.endsWith(".m3u8") -> send(exchange, 200, playlist(path).toByteArray())
            path.startsWith("/hls/") && path.endsWith(".aac") -> send(exchange, 200, aacSegment())
            path.startsWith("/image/") && path.endsWith(".png") -> send(exchange, 200, png(path.hashCode()))
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    /** A 16-bit mono WAV whose data never ends: a tone, one second after another, until the client goes. */
    private fun streamWav(exchange: HttpExchange, seed: Int) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(Int.MAX_VALUE).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(Int.MAX_VALUE - 36)
        val frequency = 220 + Math.floorMod(seed, 440)
        val second = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0..<SAMPLE_RATE) second.putShort((8000 * sin(2 * PI * frequency * i / SAMPLE_RATE)).toInt().toShort())
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, 0)
        try {
            exchange.responseBody.write(header.array())
            while (true) exchange.responseBody.write(second.array())
        } catch (e: IOException) {
            // The player closed the stream.
        }
    }

    /** A playlist of SEGMENTS segments of SEGMENT_SECONDS each, named after the playlist. */
    private fun playlist(path: String): String {
        val name = path.substringAfterLast('/').removeSuffix(".m3u8")
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n#EXT-X-MEDIA-SEQUENCE:0\n")
        for (i in 0..<SEGMENTS) text.append("#EXTINF:$SEGMENT_SECONDS.0,\n$name-$i.aac\n")
        return text.append("#EXT-X-ENDLIST\n").toString()
    }

    /** SEGMENT_SECONDS of silence as ADTS frames of AAC-LC, mono, 44.1 kHz. */
    private fun aacSegment(): ByteArray {
        // One silent raw data block: a single channel element (global gain 100, max_sfb 0), then END.
        val payload = byteArrayOf(0x00, 0xC8.toByte(), 0x00, 0x07)
        val length = 7 + payload.size
        val frame = byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(), // sync word, MPEG-4, no CRC
            0x50, // AAC LC, 44.1 kHz
            (0x40 or (length shr 11)).toByte(), // mono, frame length (13 bits) from here
            (length shr 3).toByte(),
            ((length and 7) shl 5 or 0x1F).toByte(), // buffer fullness: variable
            0xFC.toByte()
        ) + payload
        val frames = SEGMENT_SECONDS * 44100 / 1024
        val out = ByteArrayOutputStream(frames * length)
        repeat(frames) { out.write(frame) }
        return out.toByteArray()
    }

    /** A small square in a colour of the station's own. */
    private fun png(seed: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(seed or 0x404040)
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
