/*
 * Loads remote images into Compose through Coil. getImageLoader wraps the OkHttp client from
 * SslRetrofitGenerator in a crossfading ImageLoader. GetAsyncImage builds a request from a media
 * path, adds the stored token as an Authorization header, and renders the result with the profile
 * drawable as both placeholder and error image.
 */
package com.example.oriondating.libs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.example.oriondating.R

/**
 * Builds a new ImageLoader on each call, and Coil sends its network requests through the supplied
 * OkHttp client instead of a default one.
 */
fun getImageLoader(context: Context): ImageLoader {
    val client = SslRetrofitGenerator.generateSecureOkHttpClient(context = context)

    return ImageLoader.Builder(context)
        .crossfade(true)
        .okHttpClient { client }
        .build()
}

@Composable
fun GetAsyncImage(
    context: Context, imagePath: String, contentDescription: String = "Image belonging to Saathi App",
    scale: ContentScale = ContentScale.Crop,
    modifier: Modifier = Modifier
) {
    val url = constructMediaUrl(path = imagePath)

    // An empty path builds a request without the Authorization header, and the same profile
    // drawable still serves as placeholder and error image.
    if (imagePath.isEmpty()) {
        val request = ImageRequest.Builder(context)
            .data("")
            .crossfade(true)
            .build()

        val imageLoader = getImageLoader(context = context)

        val painterPlaceholder = rememberAsyncImagePainter(R.drawable.profle_placeholder)
        val painterError = rememberAsyncImagePainter(R.drawable.profle_placeholder)
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            imageLoader = imageLoader,
            modifier = modifier,
            placeholder = painterPlaceholder,
            error = painterError,
            contentScale = scale,
        )
    } else {
        // The header value is SecureTokenStorage.token converted to a string, and it is read again
        // on each composition.
        val request = ImageRequest.Builder(context)
            .data(url)
            .addHeader("Authorization", SecureTokenStorage.token.toString())
            .crossfade(true)
            .build()

        val imageLoader = getImageLoader(context = context)

        val painterPlaceholder = rememberAsyncImagePainter(R.drawable.profle_placeholder)
        val painterError = rememberAsyncImagePainter(R.drawable.profle_placeholder)
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            imageLoader = imageLoader,
            modifier = modifier,
            placeholder = painterPlaceholder,
            error = painterError,
            contentScale = scale
        )
    }
}
