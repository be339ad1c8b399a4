/*
 * Shows a phone-and-code login dialog and reports its outcome through onLoginResult. Tapping the
 * code button checks the phone and asks RalnozoApi to send an SMS, and the countdown starts only
 * when the reply has no error message. Tapping login checks the phone and the code, then calls
 * register. A successful register goes through onLoginSuccess, which sets isLoginSuccess before
 * dismissing, so the dismiss listener reports LoginResult(2, null) only when the dialog closes
 * some other way.
 */
package com.lorroria.channelsdk.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorroria.channelsdk.R
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.net.RalnozoApi
import com.lorroria.channelsdk.util.RalnozoUser
import com.lorroria.channelsdk.util.VerificationCodeCounter
import com.lorroria.channelsdk.util.isPhoneNumber
import org.json.JSONObject

/**
 * 登录框
 */
class LoginDialog(
    activity: Activity,
    private val onLoginResult: (result: LoginResult, phone: String) -> Unit
) : Dialog(activity, R.style.RalnozoDialog) {

    //验证码计时器
    private val verificationCounter: VerificationCodeCounter by lazy { VerificationCodeCounter(findViewById<TextView>(R.id.viewVerification)) }

    //太和用户信息
    private val ralnozoUser: RalnozoUser by lazy { RalnozoUser(activity) }
    //登录是否成功
    private var isLoginSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_login)
        isLoginSuccess = false

        // Runs on each dismiss, whether it comes from the close icon or from onLoginSuccess, so
        // the countdown is stopped here in both cases.
        setOnDismissListener {
            verificationCounter.stop()
            if (!isLoginSuccess) {
                onLoginResult.invoke(LoginResult(2, null), "")
            }
        }

        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(R.id.viewClose).setOnClickListener { dismiss() }

        //发送验证码
        findViewById<TextView>(R.id.viewVerification).setOnClickListener {
            // Clears the previous server message first, so an old error does not stay next to a
            // new attempt; an invalid phone stops the click here with no request.
            findViewById<TextView>(R.id.tvServerError).text = ""
            getCheckedPhone()?.let { phone ->
                RalnozoApi.sms(phone) { response ->
                    if (!response.errorMessage.isNullOrBlank()) {
                        findViewById<TextView>(R.id.tvServerError).text = response.errorMessage
                        return@sms
                    }
                    // Reached only when errorMessage is null or blank, so a failed send does not
                    // start the countdown.
                    verificationCounter.start()
                }
            }
        }

        //登录
        findViewById<TextView>(R.id.viewLogin).setOnClickListener {
            findViewById<TextView>(R.id.tvServerError).text = ""
            getCheckedPhone()?.let { phone ->
                getCheckedVerification()?.let { verification ->
                    val visitorId = if (ralnozoUser.isVisitor) ralnozoUser.uid else null
                    // The stored uid is sent only when the current user is a visitor; otherwise
                    // null is sent. An error reply is shown in tvServerError and the dialog stays
                    // open.
                    RalnozoApi.register(phone, verification, visitorId) { response ->
                        if (!response.errorMessage.isNullOrBlank()) {
                            findViewById<TextView>(R.id.tvServerError).text = response.errorMessage
                            return@register
                        }
                        onLoginSuccess(response.data, phone)
                    }
                }
            }
        }
    }

    //获取正确的手机号
    private fun getCheckedPhone(): String? {
        val phone = findViewById<EditText>(R.id.etPhone).text.toString()
        // On a bad number the EditText shows an inline error and null is returned, so the callers'
        // let blocks skip the request.
        if (!phone.isPhoneNumber()) {
            findViewById<EditText>(R.id.etPhone).error = "手机号格式错误"
            return null
        }
        return phone
    }

    //获取正确的验证码
    private fun getCheckedVerification(): String? {
        val verification = findViewById<EditText>(R.id.etVerification).text.toString()
        // Only an empty or whitespace-only code is rejected; its length and digits are left to the
        // server.
        if (verification.isBlank()) {
            findViewById<EditText>(R.id.etVerification).error = "验证码不能为空"
            return null
        }
        return verification
    }

    //登录成功
    private fun onLoginSuccess(data: JSONObject?, phone: String) {
        // Must be set before dismiss, because the dismiss listener checks this flag and would
        // otherwise also report code 2 after a successful login.
        isLoginSuccess = true
        onLoginResult.invoke(LoginResult(1, data?.toString()), phone)
        dismiss()
        // The inputs are cleared after dismiss, so the fields are empty if the dialog is shown
        // again.
        findViewById<EditText>(R.id.etPhone).setText("")
        findViewById<EditText>(R.id.etVerification).setText("")
    }

}
