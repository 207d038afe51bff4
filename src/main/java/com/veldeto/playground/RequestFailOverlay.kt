/*
 * Renders a stateless failure screen. A Box stacks three layers: a cropped background image, a
 * logo pinned to the bottom-right corner, and a centered column holding an image, a title, a
 * message and a reload button. Nothing is remembered between recompositions. The only thing it
 * calls is onReload, so the caller decides whether the overlay stays or goes after a click.
 */
package com.veldeto.playground

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Built once at file level so every recomposition reuses the same FontFamily; only the title uses
 * it, and the other texts keep the default font.
 */
private val TorusBoldFamily = FontFamily(Font(R.font.poki_torus_bold))

/**
 * Full-screen overlay shown when a request fails: a patterned background with the Poki logo,
 * a title, a message and a button that calls [onReload].
 */
@Composable
fun RequestFailOverlay(onReload: () -> Unit) {
    // Children are drawn in declaration order, so the background image is painted first and the
    // logo and column sit on top of it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scales the pattern until it covers the whole box and trims the overflow, so no
        // empty bands are left.
        Image(
            painter = painterResource(R.drawable.pattern_hearts_landscape),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Padding comes before height, so the 96dp gap lies outside the 75dp image and keeps it
        // inset from the bottom and right edges; with matchHeightConstraintsFirst the width
        // follows the height, giving 75 × 2.1131387 ≈ 158.5dp.
        Image(
            painter = painterResource(R.drawable.poki_logo),
            contentDescription = null,
            modifier = Modifier
                .padding(96.dp)
                .height(75.dp)
                .aspectRatio(2.1131387f, matchHeightConstraintsFirst = true)
                .align(Alignment.BottomEnd),
        )
        // The column wraps its content height and is centered in the box, and the padding applied
        // after the alignment insets the content 32dp from every side.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_cat),
                contentDescription = null,
                modifier = Modifier.size(184.dp),
            )
            Text(
                text = stringResource(R.string.request_fail_title),
                fontSize = 54.sp,
                fontFamily = TorusBoldFamily,
                textAlign = TextAlign.Center,
                lineHeight = 60.sp,
            )
            Text(
                text = stringResource(R.string.request_fail_message),
                fontSize = 33.sp,
                textAlign = TextAlign.Center,
                lineHeight = 54.sp,
            )
            // This top padding is the only gap in the column, because Arrangement.Top adds no
            // spacing between items.
            Button(
                onClick = onReload,
                modifier = Modifier.padding(top = 32.dp),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 24.dp),
            ) {
                Text(
                    text = stringResource(R.string.request_fail_reload_button),
                    fontSize = 33.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
