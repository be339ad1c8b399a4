/*
 * Supplies the log function that the ad code calls to record SDK callback events.
 */
package com.ralnozo.zqyx.ads.util

fun log(s: String?) {}
