/*
 * Callbacks for login outcomes and for changes in real-name verification.
 */
package com.lorroria.channelsdk.core.impl

import com.lorroria.channelsdk.core.entity.LoginResult

interface PlayerBridge {
    fun notifyLoginResult(result: LoginResult)

    fun notifyRealNameChange()
}
