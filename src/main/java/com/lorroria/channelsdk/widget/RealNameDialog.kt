/*
 * Shows an identity form that sends the entered card number and name, together with the stored
 * uid, to RalnozoApi.realNameAuth. An error reply is printed in tvServerError and the dialog stays
 * open. A reply with no error marks the stored user as authenticated and closes the dialog.
 * refreshRealNameInfo runs once per close: from onRealNameSuccess after a success, or from the
 * dismiss listener otherwise, with isRealNameSuccess deciding which.
 */
package com.lorroria.channelsdk.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorroria.channelsdk.R
import com.lorroria.channelsdk.net.RalnozoApi
import com.lorroria.channelsdk.util.RalnozoUser

/**
 * 实名认证框
 */
class RealNameDialog(
    activity: Activity,
    private val refreshRealNameInfo: () -> Unit
) : Dialog(activity, R.style.RalnozoDialog) {

    //太和用户信息
    private val ralnozoUser: RalnozoUser by lazy { RalnozoUser(activity) }
    //是否实名认证成功
    private var isRealNameSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_real_name)
        isRealNameSuccess = false

        setOnDismissListener {
            if (!isRealNameSuccess) {
                refreshRealNameInfo.invoke()
            }
        }

        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(R.id.viewClose).setOnClickListener { dismiss() }

        findViewById<TextView>(R.id.viewRealName).setOnClickListener {
            findViewById<TextView>(R.id.tvServerError).text = ""
            // Both fields are sent as typed, with no local check on format or emptiness; only the
            // server's errorMessage can reject them.
            val identityCard = findViewById<EditText>(R.id.etCard).text.toString()
            val realName = findViewById<EditText>(R.id.etName).text.toString()
            RalnozoApi.realNameAuth(ralnozoUser.uid, identityCard, realName) { response ->
                if (!response.errorMessage.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tvServerError).text = response.errorMessage
                    return@realNameAuth
                }
                onRealNameSuccess()
            }
        }
    }

    //实名认证成功
    private fun onRealNameSuccess() {
        // The flag is raised first so the dismiss listener skips its own refresh, and isAuth is
        // saved before the refresh so the callback can read the new state.
        isRealNameSuccess = true
        ralnozoUser.isAuth = true
        refreshRealNameInfo.invoke()
        dismiss()
        // The fields are cleared after closing, so the form is blank if the dialog is shown again.
        findViewById<EditText>(R.id.etCard).setText("")
        findViewById<EditText>(R.id.etName).setText("")
    }

}
