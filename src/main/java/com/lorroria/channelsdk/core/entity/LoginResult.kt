package com.lorroria.channelsdk.core.entity

/**
 * statusCode: 1 success, 2 cancelled, 3 failed; channelRawResult: the channel's JSON, if any.
 */
data class LoginResult(val statusCode: Int, val channelRawResult: String?)
