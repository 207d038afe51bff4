/*
 * Draws a static loading screen: a white full-screen column centers a logo and a gray label as one
 * group. It has no state or callbacks, so it stays visible until the caller stops composing it.
 */
package com.veldeto.playground

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen splash: the Poki logo over a white background with a small loading label.
 */
@Composable
fun SplashOverlay() {
    // spacedBy with CenterVertically puts 12dp between the logo and the label and centers the pair
    // vertically; background follows fillMaxSize, so the white covers the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Width is fixed and height is derived from the ratio: 120 / 2.1131387 ≈ 56.8dp.
        Image(
            painter = painterResource(R.drawable.poki_logo),
            contentDescription = null,
            modifier = Modifier
                .width(120.dp)
                .aspectRatio(2.1131387f),
        )
        Text(
            text = stringResource(R.string.splash_loading),
            color = Color.Gray,
            fontSize = 14.sp,
        )
    }
}
