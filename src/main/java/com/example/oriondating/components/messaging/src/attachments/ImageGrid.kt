/*
 * Lays out a message's media attachments as a grid of square tiles in Compose, and formats byte
 * counts for display. ChatMediaGrid trims the list, picks one or two columns and splits the items
 * into rows. It hands each item to ChatMediaGridItem, together with a count for the last tile.
 * ChatMediaGridItem picks a rendering by MIME type prefix and stacks a "+N" scrim over the tile
 * when that count exceeds the threshold. formatFileSize supplies the audio tile's label, and
 * ChatMediaGridExample shows the grid with three sample items.
 */
package com.example.oriondating.components.messaging.src.attachments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.oriondating.R
import com.example.oriondating.components.messaging.data.Media
import com.example.oriondating.components.messaging.data.MediaDimensions
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.constructMediaUrl
import com.example.oriondating.libs.getImageLoader

/**
 * Shows at most maxItems tiles from media, and tapping a tile passes its Media to onItemClick. For
 * example, seven items with the default 4 give a 2×2 grid whose last tile reads "+3".
 */
@Composable
fun ChatMediaGrid(
    media: List<Media>,
    onItemClick: (Media) -> Unit = {},
    maxItems: Int = 4
) {
    // take keeps the list order. A negative maxItems makes take throw IllegalArgumentException,
    // and zero or an empty list renders an empty padded column.
    val displayedMedia = media.take(maxItems)

    // One item fills the width and two to four share two columns. More than four, possible only
    // when maxItems is raised, falls back to one full-width square per row. Zero items also map to
    // 1, which keeps chunked from receiving zero and throwing.
    val columns = when (displayedMedia.size) {
        1 -> 1
        2, 3, 4 -> 2
        else -> 1
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // With three items and two columns this yields [a, b] and [c]; only the last row can be
        // short.
        val rows = displayedMedia.chunked(columns)

        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile takes an equal weight share, is forced square by aspectRatio, and is
                // clipped before clickable so the press ripple stays inside the rounded corners.
                // count is chosen by reference identity, so if the last shown Media instance also
                // appears earlier in the list, every tile of that instance gets the count.
                rowItems.forEach { mediaItem ->
                    ChatMediaGridItem(
                        media = mediaItem,
                        // The last tile shown carries the count of the media beyond those shown.
                        count = if (mediaItem === displayedMedia.last()) media.size else 0,
                        threshold = maxItems,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onItemClick(mediaItem) }
                    )
                }

                // Add empty spaces to maintain grid structure
                repeat(columns - rowItems.size) {
                    // In the three-item case the second row gets one weighted Spacer, so c stays
                    // half-width and lines up under a.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one tile filling the modifier's bounds. The mimetype prefix is checked in order: image,
 * video, audio, then anything else. count and threshold only decide the overlay at the end.
 */
@Composable
fun ChatMediaGridItem(
    media: Media,
    count: Int = 0,
    threshold: Int = 4,
    modifier: Modifier = Modifier
) {
    // Each branch and the overlay fill the whole box; the center alignment only matters for
    // children that do not.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        when {
            // startsWith is case-sensitive, so a value such as "IMAGE/PNG" falls through to the
            // generic file branch.
            media.mimetype.startsWith("image/") -> {
                // Crop fills the square cell whatever the image's own ratio. The placeholder shows
                // while loading and the error drawable shows if the load fails. The server's path
                // is relative and served to signed-in users, as GetAsyncImage loads it.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(constructMediaUrl(media.path))
                        .addHeader("Authorization", SecureTokenStorage.token.toString())
                        .crossfade(true)
                        .build(),
                    imageLoader = getImageLoader(LocalContext.current),
                    contentDescription = media.originalFileName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    placeholder = painterResource(R.drawable.profle_placeholder),
                    error = painterResource(R.drawable.saathi_logo)
                )
            }

            media.mimetype.startsWith("video/") -> {
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The thumbnail is requested from thumbnailPath as given. It does not go
                    // through constructMediaUrl, and it gets neither the Authorization header nor
                    // the getImageLoader loader used in the image branch.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(media.thumbnailPath)
                            .crossfade(true)
                            .build(),
                        contentDescription = media.originalFileName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        placeholder = painterResource(R.drawable.profle_placeholder),
                        error = painterResource(R.drawable.saathi_logo)
                    )

                    // Video play button overlay
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 40% black layer under this icon darkens the whole thumbnail, so the
                        // white arrow stays visible on light frames.
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Play Video",
                            modifier = Modifier.size(32.dp),
                            tint = Color.White
                        )
                    }
                }
            }

            // Audio tiles show no artwork, only an icon and the file size on the theme's
            // surfaceVariant background.
            media.mimetype.startsWith("audio/") -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.camera),
                            contentDescription = "Audio File",
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // For example, a 2048000-byte file shows "2000 KB".
                        Text(
                            text = formatFileSize(media.size),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }

            else -> {
                // Any other type, including an empty mimetype, shows an icon and the original file
                // name.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_launcher_background),
                            contentDescription = "File",
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The name is not shortened here, so a long name wraps inside the tile.
                        Text(
                            text = media.originalFileName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }
        }

        // Show count overlay if threshold exceeded
        if (count > threshold) {
            // This is drawn last in the Box, so it covers the content of every media type. With 7
            // items and threshold 4 the text is "+3". With exactly 4 items count equals threshold,
            // and no overlay shows.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "+${count - threshold}",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}


/**
 * Uses binary units of 1024. KB uses integer division, so 1535 bytes reads "1 KB", while MB keeps
 * one decimal, so 5242880 bytes reads "5.0 MB". format uses the default locale, which may print a
 * comma as the decimal separator. Negative sizes fall into the bytes branch.
 */
fun formatFileSize(sizeInBytes: Long): String {
    return when {
        sizeInBytes < 1024 -> "${sizeInBytes} B"
        sizeInBytes < 1024 * 1024 -> "${sizeInBytes / 1024} KB"
        else -> "%.1f MB".format(sizeInBytes / (1024.0 * 1024.0))
    }
}

/**
 * With three sample items the grid has two columns and the rows [image, video] and [audio,
 * spacer]. The audio tile gets count 3, which is below the default threshold 4, so no overlay
 * appears.
 */
@Composable
fun ChatMediaGridExample() {
    val sampleMedia = listOf(
        Media(
            path = "file://path/to/image1.jpg",
            thumbnailPath = "file://path/to/thumbnail1.jpg",
            originalFileName = "screenshot.jpg",
            mimetype = "image/jpeg",
            size = 1024000L,
            dimensions = MediaDimensions(1080, 1920)
        ),
        Media(
            path = "file://path/to/video1.mp4",
            thumbnailPath = "file://path/to/video_thumbnail.jpg",
            originalFileName = "recording.mp4",
            mimetype = "video/mp4",
            size = 5242880L,
            dimensions = MediaDimensions(1920, 1080)
        ),
        Media(
            path = "file://path/to/audio1.mp3",
            thumbnailPath = "",
            originalFileName = "voice_message.mp3",
            mimetype = "audio/mpeg",
            size = 2048000L,
            dimensions = MediaDimensions(0, 0)
        )
    )

    // The click handler ignores the selected item, so tapping a tile has no effect here.
    ChatMediaGrid(
        media = sampleMedia,
        onItemClick = { selectedMedia -> }
    )
}
