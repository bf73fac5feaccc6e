/*
 * Draws the splash screen: a round logo centred on a full-screen box. A preview wraps the same
 * view in the app theme so it renders in the editor.
 */
package com.example.oriondating

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.oriondating.ui.theme.SaathiTheme

@Composable
fun LauncherView() {
    Box(modifier = Modifier.fillMaxSize(),contentAlignment = Alignment.Center) {
        // Coil loads the drawable resource id here, and the painter is remembered across
        // recompositions rather than rebuilt on each one.
        val logo = rememberAsyncImagePainter(model = R.drawable.saathi_logo )
        Image(
            painter = logo,
            contentDescription = "company logo",
            modifier = Modifier
                .size(200.dp)
                .clip(CircleShape)
        )



    }
}

/**
 * Preview only; the theme wrapper supplies the colours and typography the view expects.
 */
@Preview(showBackground = true)
@Composable
fun LauncherViewPreview() {
    SaathiTheme {
       LauncherView()
    }
}
