// Stand-in for the Ralnozo account and payment server, which can't be had here: the seven calls the
// library makes, on 127.0.0.1 at the ports it uses (8000 SMS, 8001 accounts, 8007 proxy), each
// request's appId and sign checked, every answer computed from the input, state kept in memory.
// It speaks HTTPS with a self-signed certificate for 127.0.0.1 that keytool makes at each start;
// start() makes HTTPS clients in the same JVM trust it. Start it on its own with its main, or with
// RalnozoServer.start() in the same JVM.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object RalnozoServer {
    private const val APP_ID = "YOUR_APP_ID"
    private const val SIGN_KEY = "YOUR_SIGN_KEY"
    private const val STORE_PASSWORD = "changeit"

    private val routes = mapOf(
        "/sms/captcha" to 8000,
        "/user/login" to 8001, "/user/register" to 8001, "/user/regVisitor" to 8001, "/user/authIdcard" to 8001,
        "/proxy/loginVerify" to 8007, "/proxy/ralnozoOrder" to 8007,
    )

    /** The last SMS code sent to each phone, as the player reads it. */
    val smsCodes = ConcurrentHashMap<String, String>()
    private val visitorUids = ConcurrentHashMap<String, String>()
    private val phoneUids = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val authenticated = ConcurrentHashMap.newKeySet<String>()
    private val nextUid = AtomicInteger(10001)
    private val random = SecureRandom()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val tls = tls()
        for (port in routes.values.toSet()) {
            HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { serve(port, it) }
                start()
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        started = true
        println("RalnozoServer listening on 127.0.0.1:${routes.values.toSortedSet()}")
    }

    /**
     * A new key and certificate for 127.0.0.1, which both serve and are trusted, with the first TLS
     * provider (Robolectric's Conscrypt in the tests; the JDK's TLS can't start beside it).
     */
    private fun tls(): SSLContext {
        val file = File.createTempFile("ralnozo-server", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val exit = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
            "-alias", "server", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost",
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        check(exit == 0) { "keytool failed: $exit" }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, STORE_PASSWORD.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    private fun serve(port: Int, exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val form = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().decodeToString()
        else exchange.requestURI.rawQuery.orEmpty()
        val params = form.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val (status, reply) = if (routes[path] != port) 404 to """{"errCode":404,"errMsg":"no such call"}"""
        else 200 to answer(path, params).toString()
        println("RalnozoServer $path $params -> $reply")
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, p: Map<String, String>): JSONObject {
        val unsigned = p.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        if (p["appId"] != APP_ID) return error(1001, "appId错误")
        if (p["sign"] != md5(unsigned + SIGN_KEY)) return error(1002, "签名错误")
        return when (path) {
            "/sms/captcha" -> {
                val phone = p["phone"].orEmpty()
                if (!phone.matches(Regex("1[3-9]\\d{9}"))) return error(2001, "手机号格式错误")
                // The code is only stored and printed, never sent as a text message, so a test
                // reads it from smsCodes.
                val code = (100000 + random.nextInt(900000)).toString()
                smsCodes[phone] = code
                println("RalnozoServer SMS to $phone: $code")
                ok()
            }
            "/user/regVisitor" -> {
                val imei = p["imei"].orEmpty()
                if (imei.isBlank()) return error(2002, "设备ID为空")
                session(visitorUids.getOrPut(imei) { nextUid.getAndIncrement().toString() })
            }
            "/user/register", "/user/login" -> {
                val phone = p["phone"].orEmpty()
                if (phone.isBlank() || smsCodes[phone] != p["captcha"]) return error(2003, "验证码错误")
                val uid = phoneUids[phone] ?: if (path == "/user/login") return error(2004, "账号不存在")
                else p["uid"]?.takeIf { tokens.containsKey(it) } ?: nextUid.getAndIncrement().toString()
                smsCodes.remove(phone)
                phoneUids[phone] = uid
                session(uid)
            }
            "/proxy/loginVerify" ->
                if (p["token"].isNullOrBlank() || tokens[p["uid"]] != p["token"]) error(3001, "登录已过期")
                else ok().put("uid", p["uid"])
            "/user/authIdcard" -> when {
                !tokens.containsKey(p["uid"]) -> error(4001, "用户不存在")
                !p["idcard"].orEmpty().matches(Regex("\\d{17}[\\dXx]")) -> error(4002, "身份证号格式错误")
                p["realname"].isNullOrBlank() -> error(4003, "姓名不能为空")
                else -> {
                    authenticated.add(p["uid"]!!)
                    ok()
                }
            }
            else -> // "/proxy/ralnozoOrder"
                if (!tokens.containsKey(p["uid"])) error(4001, "用户不存在")
                else ok().put("prepayId", "wx" + md5("${p["orderId"]}:${p["uid"]}:${p["payType"]}").take(26))
        }
    }

    /** A new token for the uid; an older one stops verifying. */
    private fun session(uid: String): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[uid] = token
        return ok().put("uid", uid).put("token", token).put("isAuth", if (uid in authenticated) 1 else 0)
    }

    private fun ok() = JSONObject().put("errCode", 0).put("errMsg", "")

    private fun error(code: Int, message: String) = JSONObject().put("errCode", code).put("errMsg", message)

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun main() {
    RalnozoServer.start()
}
