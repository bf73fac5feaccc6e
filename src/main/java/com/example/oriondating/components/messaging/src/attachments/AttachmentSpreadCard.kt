/*
 * Renders a fixed-size clickable box with up to three attachment thumbnails stacked at its center
 * and fanned out by rotation. When there are more than three, a dark "+N" tile is drawn over them.
 * Each thumbnail URL comes from constructMediaUrl, and Coil loads it through the loader returned
 * by getImageLoader. Children of the Box are drawn in the order they are declared, so the third
 * thumbnail lies on top and the count tile covers all of them.
 */
package com.example.oriondating.components.messaging.src.attachments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.oriondating.components.messaging.data.Media
import com.example.oriondating.libs.constructMediaUrl
import com.example.oriondating.libs.getImageLoader

/**
 * A composable that displays up to three images in a staggered, spread-out "card deck" effect.
 * If more than three images are provided, it shows a count overlay.
 *
 * @param attachments The list of media attachments whose thumbnails are shown.
 * @param onCardClick A lambda to be invoked when the card is clicked.
 */
@Composable
fun AttachmentSpreadCard(
    attachments: List<Media>,
    onCardClick: () -> Unit
) {
    // Sizes are plain floats that get .dp only where they are used. A 100 dp thumbnail tilted 10
    // degrees spans about 100 × (cos10 + sin10) ≈ 116 dp, which still fits inside the 120 dp box.
    val cardSize = 120f
    val cornerRadius = 16f
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .height(cardSize.dp)
            .width(cardSize.dp)
            .clickable(onClick = onCardClick)
    ) {
        // Rotations are matched to thumbnails by index. Two attachments get -10 and 0 degrees,
        // three get -10, 0 and 10, and a single attachment stays upright.
        val rotations = if (attachments.size > 1) listOf(-10f, 0f, 10f) else listOf(0f)

        // take(3) limits the fan to three thumbnails. With an empty list nothing is drawn, and the
        // clickable box stays empty.
        attachments.take(3).forEachIndexed { index, media ->
            val label = "Attachment ${index + 1}"

            // Build the full URL from the attachment's thumbnail path.
            val url = constructMediaUrl(media.thumbnailPath)

            // Create the ImageRequest using the URL and the context.
            val request = ImageRequest.Builder(context)
                .data(url)
                .crossfade(true)
                .build()

            // The same context is used to build the request and to get the loader.
            val imageLoader = getImageLoader(context)

            // rotate comes before clip, border and shadow, so the rounded corners, the border and
            // the shadow all follow the tilted card. getOrElse returns 0 degrees for any index
            // that has no rotation entry.
            AsyncImage(
                model = request,
                contentDescription = label,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(100.dp)
                    .rotate(rotations.getOrElse(index) { 0f })
                    .clip(RoundedCornerShape(cornerRadius.dp))
                    .border(
                        BorderStroke(
                            2.dp,
                            Brush.linearGradient(listOf(Color.White, Color.LightGray))
                        ),
                        RoundedCornerShape(cornerRadius.dp)
                    )
                    .shadow(8.dp, RoundedCornerShape(cornerRadius.dp), clip = true)
                    .align(Alignment.Center)
            )
        }

        // Overlay a count if there are more than 3 items.
        if (attachments.size > 3) {
            // The Surface color is transparent and both elevations are 0 dp, so its only fill is
            // the dark gradient on the modifier. It is the same size and position as the
            // thumbnails, so it hides the top card. For example, five attachments show "+2".
            Surface(
                modifier = Modifier
                    .size(100.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(cornerRadius.dp))
                    .border(2.dp, Color.White, RoundedCornerShape(cornerRadius.dp))
                    // A semi-transparent background on the Modifier itself.
                    .background(Brush.linearGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Black.copy(alpha = 0.85f))))
                    .shadow(8.dp, RoundedCornerShape(cornerRadius.dp), clip = true),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                // The inner Box centers the count text within the 100 dp tile.
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = "+${attachments.size - 3}",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.5.sp
                        )
                    )
                }
            }
        }
    }
}
