@file:JvmName("GoogleSignInInterfaceKt")

package com.veldeto.playground

/**
 * The auth host is also listed in inAppWhitelist, so it opens inside the app.
 */
internal val KRATOS_BASE: String get() = System.getProperty("playground.kratos.base", "https://auth.games.example")
/**
 * Sent URL-encoded as return_to.
 */
internal const val RETURN_TO = "https://games.example/"
