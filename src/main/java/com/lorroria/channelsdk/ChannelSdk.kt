/*
 * Adapts the shared channel SDK base to one channel whose user session is kept in a RalnozoUser
 * store and checked through RalnozoApi. requestLogin either verifies the stored uid and token or
 * registers a visitor by device id. Both paths, and the phone login dialog, end in loginSuccess,
 * which writes the store and reports status 1 to the player bridge. Failures show a banner whose
 * click retries or opens the login dialog, and they report status 3. The dialogs, banner and user
 * store are built lazily from the game activity on first use.
 */
package com.lorroria.channelsdk

import android.app.Activity
import android.content.Context
import android.util.Log

import com.lorroria.channelsdk.core.BaseChannelSdk
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.PlayerBridge
import com.lorroria.channelsdk.net.HOST
import com.lorroria.channelsdk.net.RalnozoApi
import com.lorroria.channelsdk.util.ImeiHelper
import com.lorroria.channelsdk.util.RalnozoUser
import com.lorroria.channelsdk.util.toJson
import com.lorroria.channelsdk.widget.IAPDialog
import com.lorroria.channelsdk.widget.LoginDialog
import com.lorroria.channelsdk.widget.RealNameDialog
import com.lorroria.channelsdk.widget.RalnozoLoginBanner

import org.json.JSONException
import org.json.JSONObject

class ChannelSdk(
    gameActivity: Activity,
    gameBridge: GameBridge,
    iapBridge: IAPBridge,
    playerBridge: PlayerBridge,
    orderMaker: OrderMaker,
) : BaseChannelSdk(gameActivity, gameBridge, iapBridge, playerBridge, orderMaker) {

    override val channel: String
        get() = "thgames"

    override fun initSdk() {
        // Init has no work of its own, so the bridge is notified at once with an empty string.
        gameBridge.notifyChannelSdkInitResult("")
    }

    override fun onOrderMakeSuccess(orderInfo: OrderInfo) {
        // runOnUiThread makes sure the dialog is built and shown on the UI thread, whatever thread
        // calls this.
        gameActivity.runOnUiThread {
            // The dialog's boolean picks the status: true reports 1 and false reports 2, each with
            // the same order and no raw result.
            IAPDialog(gameActivity, orderInfo) {
                if (it) {
                    iapBridge.notifyPurchaseResult(PurchaseResult(1, orderInfo, null))
                } else {
                    iapBridge.notifyPurchaseResult(PurchaseResult(2, orderInfo, null))
                }
            }.show()
        }
    }

    override fun canLogoutFromGame(): Boolean {
        return true
    }

    override fun requestExitGame(): Boolean {
        return false
    }

    override fun isVisitor() = ralnozoUser.isVisitor

    override fun hasRealNameAuth() = ralnozoUser.isAuth

    /**
     * Visitors are named by the fixed prefix plus their uid, so uid 42 gives 游客42; other users get
     * the blurred phone from the store.
     */
    override fun getUserName() = if (isVisitor()) "游客" + ralnozoUser.uid else ralnozoUser.blurredPhone

    override fun showRealNameView() {
        realNameDialog.show()
    }

    override fun requestLogin() {
        // A missing or blank uid or token means there is no stored session, so a visitor is
        // registered instead of verifying.
        if (ralnozoUser.uid.isNullOrBlank() || ralnozoUser.token.isNullOrBlank()) {
            visitorLogin()
        } else {
            RalnozoApi.loginVerify(ralnozoUser.token, ralnozoUser.uid) {
                if (it.errorMessage.isNullOrBlank()) {
                    // 无错误信息说明有效
                    loginSuccess()
                } else {
                    // 无效先清理再登录
                    ralnozoUser.clear()
                    // On an invalid session the store is cleared and the banner offers the phone
                    // login dialog, while a visitor login starts right away without waiting for a
                    // tap.
                    loginBanner.show("登录过期请重新登录", "") {
                        showLoginDialog()
                    }
                    visitorLogin()
                }
            }
        }
    }

    private fun visitorLogin() {
        // Registers a visitor keyed by the device id from ImeiHelper.
        RalnozoApi.registerVisitor(ImeiHelper.getIMEI(gameActivity)) {
            if (it.errorMessage.isNullOrBlank()) {
                val data = it.data
                // uid and token are read the same way: an absent key or a JSONException gives
                // null, so a malformed reply reaches the blank check below instead of throwing.
                val uid = if (data?.has("uid") == true) {
                    try {
                        data.getString("uid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                } else null
                val token = if (data?.has("token") == true) {
                    try {
                        data.getString("token")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                } else null
                // If either value is blank, the banner click retries this method and the bridge
                // gets status 3 with the raw data.
                if (uid.isNullOrBlank() || token.isNullOrBlank()) {
                    loginBanner.show("登录信息异常", "") {
                        visitorLogin()
                    }
                    playerBridge.notifyLoginResult(LoginResult(3, it.data?.toString()))
                } else {
                    // The visitor flag is forced true and phone is empty. isAuth is true only when
                    // the reply's isAuth is 1, since optInt yields 0 when the key is absent.
                    loginSuccess(uid, token, true, data?.optInt("isAuth") == 1, "")
                }
            } else {
                // A server error becomes the banner text and is otherwise handled like the
                // blank-data case.
                loginBanner.show(it.errorMessage, "") {
                    visitorLogin()
                }
                playerBridge.notifyLoginResult(LoginResult(3, it.data?.toString()))
            }
        }
    }

    /**
     * 显示登录界面
     */
    private fun showLoginDialog() {
        loginDialog.show()
    }

    /**
     * 登录成功处理
     */
    private fun loginSuccess(
        uid: String = ralnozoUser.uid,
        token: String = ralnozoUser.token,
        isVisitor: Boolean = ralnozoUser.isVisitor,
        isAuth: Boolean = ralnozoUser.isAuth,
        phone: String = ralnozoUser.phone,
    ) {
        // The store is written before the banner so getUserName reads the new uid and visitor
        // flag.
        ralnozoUser.uid = uid
        ralnozoUser.token = token
        ralnozoUser.isVisitor = isVisitor
        ralnozoUser.isAuth = isAuth
        ralnozoUser.phone = phone
        // Only visitors get the welcome banner, and its click opens the login dialog.
        if (isVisitor) {
            loginBanner.show("欢迎您，${getUserName()}", "") {
                // 点击显示登录框
                showLoginDialog()
            }
        }
        // The reported JSON holds uid, token, isVisitor and isAuth; phone is stored but not sent.
        playerBridge.notifyLoginResult(
            LoginResult(
                1,
                JSONObject(mapOf("uid" to uid, "token" to token, "isVisitor" to isVisitor, "isAuth" to isAuth))
                    .toString()
            )
        )
    }

    /**
     * Phone login results arrive here, and any status other than 1 is ignored.
     */
    private val loginDialog by lazy {
        LoginDialog(gameActivity) { loginResult, phone ->
            if (loginResult.statusCode != 1) {
                return@LoginDialog
            }
            // 登陆成功
            val data = loginResult.channelRawResult?.toJson()
            val uid = if (data?.has("uid") == true) {
                try {
                    data.getString("uid")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            } else null
            val token = if (data?.has("token") == true) {
                try {
                    data.getString("token")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            } else null
            // Here isAuth is read as a string and converted with toInt, so "1" gives true and "0"
            // gives false; a JSONException gives false.
            val isAuth = data != null && (if (data.has("isAuth")) {
                try {
                    data.getString("isAuth").toInt() == 1
                } catch (e: JSONException) {
                    e.printStackTrace()
                    false
                }
            } else false)
            // Dialog logins are never visitors, so loginSuccess gets false and the phone returned
            // by the dialog.
            if (!uid.isNullOrBlank() && !token.isNullOrBlank()) {
                // 登录成功
                loginSuccess(uid, token, false, isAuth, phone)
            } else {
                // Bad data reopens the dialog on banner click, and no result is sent to the player
                // bridge.
                loginBanner.show("登录信息异常", "") {
                    showLoginDialog()
                }
            }
        }
    }

    private val realNameDialog by lazy {
        // The callback only tells the player bridge that real-name state changed; the value itself
        // is read through hasRealNameAuth.
        RealNameDialog(gameActivity) {
            playerBridge.notifyRealNameChange()
        }
    }

    private val loginBanner by lazy {
        RalnozoLoginBanner(gameActivity)
    }

    private val ralnozoUser by lazy {
        RalnozoUser(gameActivity)
    }

    override fun requestLogout() {
        // Logout clears the whole private preferences file in one apply.
        gameActivity.getSharedPreferences("ChannelSDKRalnozo_pref", Context.MODE_PRIVATE).edit().clear().apply()
    }

    override fun openPlayerCenter() {
        // The player center is the same login dialog.
        showLoginDialog()
    }

    override fun canOpenPlayerCenter(): Boolean {
        return true
    }

    /**
     * 设置太合接口域名
     */
    fun setRalnozoApiHost(host: String) {
        Log.i("ChannelSDKRalnozo", "setRalnozoApiHost host: $host")
        // This changes the shared host used by every RalnozoApi call made afterwards.
        HOST = host
    }
}
