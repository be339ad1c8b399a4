package com.lorroria.channelsdk.net

import com.lorroria.channelsdk.net.entity.RalnozoGeneralResponse

object RalnozoApi {

    /**
     * 获取短信验证码
     *
     * @param phone 手机号
     */
    fun sms(phone: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "phone" to phone,
                "template" to "SMS_133045049"
            )
        )
        httpGet(API_SMS_CAPTCHA, param, callback = generalCallback(onResult))
    }

    /**
     * 登录
     *
     * @param phone 手机号
     * @param verification 验证码
     */
    fun login(phone: String, verification: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "phone" to phone,
                "captcha" to verification,
                "osType" to 1
            )
        )
        httpPost(API_LOGIN, param, callback = generalCallback(onResult))
    }

    /**
     * 注册
     *
     * @param phone 手机号
     * @param verification 验证码
     * @param visitorUid 之前的游客uid（可选）
     */
    fun register(
        phone: String, verification: String, visitorUid: String? = null,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val params = hashMapOf<String, Any>(
            *defaultParams(),
            "phone" to phone,
            "captcha" to verification,
            "osType" to 1
        )
        if (visitorUid != null && visitorUid.isNotBlank()) {
            params["uid"] = visitorUid
        }
        val param = assembleParams(params)
        httpPost(API_REGISTER, param, callback = generalCallback(onResult))
    }

    /**
     * 注册游客
     *
     * @param deviceId 设备ID
     */
    fun registerVisitor(
        deviceId: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "imei" to deviceId,
                "osType" to 1
            )
        )
        httpPost(API_REGISTER_VISITOR, param, callback = generalCallback(onResult))
    }

    /**
     * 实名认证
     *
     * @param uid uid 每个用户或游客都有唯一的uid
     * @param idCard 身份证号
     * @param name 姓名
     */
    fun realNameAuth(
        uid: String,
        idCard: String,
        name: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "idcard" to idCard,
                "realname" to name,
                "uid" to uid
            )
        )
        httpPost(API_AUTH, param, callback = generalCallback(onResult))
    }

    /**
     * 太合支付统一下单
     *
     * @param orderId 订单ID
     * @param uid 用户uid
     */
    fun ralnozoOrder(
        orderId: String,
        uid: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {

        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "orderId" to orderId,
                "payType" to "weixin",
                "uid" to uid
            )
        )
        httpPost(API_RALNOZO_ORDER, param, callback = generalCallback(onResult))
    }

    /**
     * 验证太合sdk的token
     *
     * @param token 登录token
     * @param uid 用户uid
     */
    fun loginVerify(
        token: String,
        uid: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "channel" to "thgames",
                "sid" to "",
                "token" to token,
                "uid" to uid,
                "ts" to "",
                "playerLevel" to "", //角色等级
                "gameAuthSign" to "",  //游戏签名
                "platform" to "",
                "openid" to "",
                "game_id" to "", //游戏id
                "session" to ""
            )
        )
        httpPost(API_LOGIN_VERIFY, param, callback = generalCallback(onResult))
    }
}
