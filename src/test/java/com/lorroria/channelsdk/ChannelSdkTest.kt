/*
 * Drives ChannelSdk's login, session, player-center and real-name flows against the local
 * RalnozoServer and checks the game's callbacks, the banner, the dialogs and the stored state.
 * HTTP answers are posted to the main looper, so every step waits in waitFor, which idles it. The
 * first login registers a visitor, and later logins reuse the stored token, which the server stops
 * accepting once the same device registers again.
 */
package com.lorroria.channelsdk

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorroria.channelsdk.net.RalnozoApi
import com.lorroria.channelsdk.util.ImeiHelper
import com.lorroria.channelsdk.util.RalnozoUser
import com.lorroria.channelsdk.util.getOrNull
import com.lorroria.channelsdk.util.isPhoneNumber
import com.lorroria.channelsdk.util.md5
import com.lorroria.channelsdk.util.toJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.RalnozoServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChannelSdkTest : GameTest() {

    /**
     * The count is taken before the request so that an earlier result is not taken for this one;
     * the login must succeed, and the uid comes from the raw JSON.
     */
    private fun login(): String {
        val count = game.loginResults.size
        sdk.requestLogin()
        waitFor("login result") { game.loginResults.size > count }
        val result = game.loginResults.last()
        assertEquals(result.toString(), 1, result.statusCode)
        return result.channelRawResult.toJson()!!.getString("uid")
    }

    /**
     * The welcome banner in the game's activity, where the SDK shows login outcomes.
     */
    private fun banner() = activity.findViewById<TextView>(R.id.tv).text.toString()

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Dialog.tap(id: Int) = findViewById<TextView>(id).performClick()

    private fun Dialog.error() = findViewById<TextView>(R.id.tvServerError).text.toString()

    @Test
    fun startTellsTheGameTheSdkIsReady() {
        sdk.initSdk()
        // initSdk reports synchronously, so the result is there without idling the looper.
        assertEquals(listOf(""), game.initResults)
    }

    @Test
    fun visitorLoginThenStoredSessionAndQueries() {
        val uid = login()
        val json = game.loginResults.last().channelRawResult.toJson()!!
        assertTrue(json.getBoolean("isVisitor"))
        assertFalse(json.getBoolean("isAuth"))
        assertEquals("欢迎您，游客$uid", banner())
        assertTrue(sdk.isVisitor())
        assertFalse(sdk.hasRealNameAuth())
        assertEquals("游客$uid", sdk.getUserName())
        assertTrue(sdk.canLogoutFromGame() && sdk.canOpenPlayerCenter())
        assertFalse(sdk.requestExitGame())
        assertEquals("thgames", sdk.channel)

        // Stored session: verified with the server, same account.
        assertEquals(uid, login())
    }

    @Test
    fun expiredSessionIsClearedAndVisitorSignsInAgain() {
        val uid = login()
        val token = game.loginResults.last().channelRawResult.toJson()!!.getString("token")
        // The same device signs in elsewhere: the stored token is no longer the latest.
        var renewed = false
        // Registering the same IMEI again gives the server a new token for the same visitor, so
        // the stored token is no longer the latest.
        RalnozoApi.registerVisitor(ImeiHelper.getIMEI(activity)) { renewed = it.errorMessage == null }
        waitFor("new token") { renewed }
        // The banner's fade runs on the looper clock, so each poll advances that clock by a second
        // until the banner's parent stops being visible.
        waitFor("the welcome banner to fade") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            (activity.findViewById<View>(R.id.tv).parent as View).visibility != View.VISIBLE
        }

        // The stored token is refused and the visitor signs in again, getting the same uid but a
        // new token and the 登录过期请重新登录 banner.
        assertEquals(uid, login())
        assertEquals("登录过期请重新登录", banner())
        val newToken = game.loginResults.last().channelRawResult.toJson()!!.getString("token")
        assertTrue(newToken != token)
    }

    @Test
    fun serverDownShowsTheErrorAndReportsStatus3() {
        sdk.setRalnozoApiHost("127.0.0.2")
        sdk.requestLogin()
        waitFor("login result") { game.loginResults.isNotEmpty() }
        assertEquals(3, game.loginResults.single().statusCode)
        assertEquals("无法连接服务器，请检查网络", banner())
    }

    @Test
    fun logoutMakesTheNextLoginANewVisitor() {
        val uid = login()
        // Logout drops the stored session, so the next login registers a new visitor with a
        // different uid.
        sdk.requestLogout()
        assertTrue(uid != login())
    }

    @Test
    fun phoneLoginFromThePlayerCenter() {
        val visitorUid = login()
        sdk.openPlayerCenter()
        val dialog = ShadowDialog.getLatestDialog()

        // An invalid phone marks the field and sends nothing.
        dialog.type(R.id.etPhone, "12345")
        dialog.tap(R.id.viewVerification)
        assertEquals("手机号格式错误", dialog.findViewById<EditText>(R.id.etPhone).error)
        assertNull(RalnozoServer.smsCodes["12345"])

        // 139 followed by 8 digits, from 10000000 to 99999998, gives an 11-digit number that is
        // unlikely to repeat across runs.
        val phone = "139" + (10000000 + (Math.random() * 89999999).toInt())
        dialog.type(R.id.etPhone, phone)
        dialog.tap(R.id.viewVerification)
        waitFor("SMS code") { RalnozoServer.smsCodes[phone] != null }
        waitFor("countdown") { !dialog.findViewById<TextView>(R.id.viewVerification).isEnabled }

        // A wrong code shows the server's message and keeps the dialog open.
        val code = RalnozoServer.smsCodes[phone]!!
        // Always differs from the real code: 999999, or 100000 when 999999 happened to be sent.
        dialog.type(R.id.etVerification, if (code == "999999") "100000" else "999999")
        dialog.tap(R.id.viewLogin)
        waitFor("server error") { dialog.error().isNotEmpty() }
        assertEquals("验证码错误", dialog.error())
        assertTrue(dialog.isShowing)

        dialog.type(R.id.etVerification, code)
        dialog.tap(R.id.viewLogin)
        waitFor("phone login") { !sdk.isVisitor() }
        val json = game.loginResults.last().channelRawResult.toJson()!!
        assertEquals(1, game.loginResults.last().statusCode)
        assertFalse(json.getBoolean("isVisitor"))
        // Phone login keeps the visitor's uid.
        assertEquals(visitorUid, json.getString("uid"))
        // The name masks the middle four digits: 13912345678 becomes 139****5678.
        assertEquals(phone.replaceRange(3, 7, "****"), sdk.getUserName())
        assertFalse(dialog.isShowing)

        // With the account's token gone, the visitor registered instead is stored as a visitor.
        RalnozoUser(activity).token = ""
        val uid = login()
        assertTrue(sdk.isVisitor())
        assertEquals("游客$uid", sdk.getUserName())
    }

    @Test
    fun realNameAuthentication() {
        login()
        sdk.showRealNameView()
        val dialog = ShadowDialog.getLatestDialog()

        // A bad id shows the server's message and stays open.
        dialog.type(R.id.etCard, "1234")
        dialog.type(R.id.etName, "张三")
        dialog.tap(R.id.viewRealName)
        waitFor("server error") { dialog.error().isNotEmpty() }
        assertEquals("身份证号格式错误", dialog.error())
        assertTrue(dialog.isShowing && !sdk.hasRealNameAuth())

        // An 18-digit id ending in X that the server accepts; success notifies the game once and
        // closes the dialog.
        dialog.type(R.id.etCard, "11010519491231002X")
        dialog.tap(R.id.viewRealName)
        waitFor("real name change") { game.realNameChanges == 1 }
        assertTrue(sdk.hasRealNameAuth())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun apiLoginAndTheHelpersTheJobsRestOn() {
        // Turns a callback API into a blocking call by polling until the answer arrives.
        fun <T> call(request: ((T) -> Unit) -> Unit): T {
            var result: T? = null
            request { result = it }
            waitFor("answer") { result != null }
            return result!!
        }
        val phone = "137" + (10000000 + (Math.random() * 89999999).toInt())
        call { RalnozoApi.sms(phone, it) }
        val uid = call { RalnozoApi.register(phone, RalnozoServer.smsCodes[phone]!!, null, it) }.data!!.getString("uid")
        call { RalnozoApi.sms(phone, it) }
        val answer = call { RalnozoApi.login(phone, RalnozoServer.smsCodes[phone]!!, it) }
        assertEquals(uid, answer.data!!.getString("uid"))
        // showError is false for an answer without an error; for a refusal it is true and toasts
        // the server's message.
        assertFalse(answer.showError(activity))

        val refused = call { RalnozoApi.login(phone, "000000", it) }
        assertTrue(refused.showError(activity))
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())

        val imei = ImeiHelper.getIMEI(activity)
        // The IMEI has to stay the same across calls, because the visitor account is found again
        // by it.
        assertTrue(imei.matches(Regex("\\d{15}")))
        assertEquals(imei, ImeiHelper.getIMEI(activity))
        assertTrue("13800138000".isPhoneNumber())
        assertFalse("12800138000".isPhoneNumber() || "1380013800".isPhoneNumber())
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5)
        assertNull("{bad".toJson())
        val json = """{"n":1,"s":"x"}""".toJson()!!
        assertEquals(1, json.getOrNull<Int>("n"))
        // getOrNull returns null for a value of another type or a missing key instead of throwing.
        assertNull(json.getOrNull<JSONObject>("s"))
        assertNull(json.getOrNull<String>("missing"))
    }
}
