/*
 * Receives WeChat callback intents, passes them to the SDK, and forwards the payment outcome to
 * RalnozoPay.wechatPayDone. An errCode of 0 means success; any other code means failure.
 */
package com.lorroria.channelsdk.util.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatPaymentHandlerActivity: Activity(), IWXAPIEventHandler {

    private val wxApi by lazy {
        WXAPIFactory.createWXAPI(this, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi.handleIntent(intent, this)
        // Finishes right after handing off the intent, so the activity never stays on screen.
        finish()
    }

    /**
     * An intent delivered to an existing instance is handled the same way.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        RalnozoPay.wechatPayDone(resp?.errCode == 0)
    }
}
