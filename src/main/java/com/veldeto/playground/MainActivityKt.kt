@file:JvmName("MainActivityKt")

package com.veldeto.playground

import android.net.Uri

private val inAppWhitelist =
    setOf(
        "login.microsoftonline.com",
        "login.live.com",
        "appleid.apple.com",
        "auth.games.example",
        "auth-acceptance.games.example",
    )

internal fun isExternalUrl(
    url: Uri,
    homeUrl: String,
): Boolean {
    val host = url.host ?: return false
    if (host in inAppWhitelist) return false
    val homeHost = Uri.parse(homeUrl).host ?: return true
    return host != homeHost
}
