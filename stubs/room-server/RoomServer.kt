// Stand-in for the STREAMKON room server, which can't be had here: a small working replacement,
// written from PlayerSync's calls. One HTTPS endpoint takes a POSTed JSON body {a: join | poll |
// send | leave, room, ...}; members and messages are kept in memory, and each reply carries the
// server clock "now" in ms. The certificate (localhost, 127.0.0.1) is made with keytool at start
// and written to a PKCS12 keystore (password "changeit") that clients trust, and as PEM beside it.
// Start: mvn -q test-compile exec:exec@room [-Droom.port=8443]
package roomserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class RoomServer(port: Int, keystore: File) {
    private class Member(val id: String, val token: String, val name: String, val kind: String)
    private class Message(val seq: Long, val to: String, val json: JSONObject)
    private class Room {
        val members = LinkedHashMap<String, Member>()
        val messages = ArrayList<Message>()
        var seq = 0L
    }

    private val rooms = HashMap<String, Room>()
    private val server: HttpsServer

    init {
        makeCertificate(keystore)
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { handle(it) }
        server.start()
    }

    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun makeCertificate(keystore: File) {
        keystore.absoluteFile.parentFile.mkdirs()
        keystore.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg args: String) = check(ProcessBuilder(keytool, *args, "-keystore", keystore.path, "-storetype", "PKCS12",
            "-storepass", "changeit").inheritIO().start().waitFor() == 0) { "keytool failed" }
        run("-genkeypair", "-alias", "room", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost,ip:127.0.0.1", "-keypass", "changeit")
        run("-exportcert", "-rfc", "-alias", "room", "-file", keystore.path.removeSuffix(".p12") + ".pem")
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            answer(JSONObject(exchange.requestBody.readBytes().decodeToString()))
        } catch (e: Exception) {
            JSONObject().put("error", "bad_request")
        }
        val bytes = reply.put("now", System.currentTimeMillis()).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("Access-Control-Allow-Origin", "*")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun peers(room: Room) =
        JSONArray(room.members.values.map { JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind) })

    @Synchronized
    private fun answer(q: JSONObject): JSONObject {
        if (q.getString("a") == "join") {
            val room = rooms.getOrPut(q.getString("room")) { Room() }
            val me = Member(UUID.randomUUID().toString(), UUID.randomUUID().toString(), q.optString("name"), q.optString("kind"))
            room.members[me.id] = me
            return JSONObject().put("id", me.id).put("token", me.token).put("last", room.seq).put("peers", peers(room))
        }
        val room = rooms[q.getString("room")]
        val me = room?.members?.get(q.optString("id"))
        if (room == null || me == null || me.token != q.optString("token")) return JSONObject().put("error", "not_joined")
        when (q.getString("a")) {
            "poll" -> {
                val since = q.optLong("since")
                // What the member got before is acknowledged by its "since".
                room.messages.removeAll { it.to == me.id && it.seq <= since }
                val mine = room.messages.filter { it.to == me.id }.map { it.json }
                return JSONObject().put("msgs", JSONArray(mine)).put("last", room.seq).put("peers", peers(room))
            }
            "send" -> {
                val to = if (q.isNull("to")) null else q.getString("to")
                val json = JSONObject().put("type", q.getString("type")).put("body", q.opt("body")).put("frm", me.id)
                for (m in room.members.values) if (m !== me && (to == null || m.id == to)) room.messages.add(Message(++room.seq, m.id, json))
            }
            "leave" -> {
                room.members.remove(me.id)
                room.messages.removeAll { it.to == me.id }
            }
            else -> return JSONObject().put("error", "bad_request")
        }
        return JSONObject().put("ok", true)
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val keystore = File(args.getOrElse(1) { "target/room-server.p12" })
            val server = RoomServer(args.getOrNull(0)?.toIntOrNull() ?: 8443, keystore)
            println("room server: https://localhost:${server.port}/ (certificate ${keystore.path})")
        }
    }
}
