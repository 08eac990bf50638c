/*
 * Shows a story as a fullscreen dialog that steps through its slides one at a time. The current
 * slide index drives everything: it picks the slide shown, restarts a four-second linear progress
 * animation, and sets how each top progress bar is filled. When the animation finishes or the user
 * taps, the viewer moves to the next slide, and after the last slide it calls onClose. Slides with
 * an image place their text at the bottom over a gradient, while slides without one show their
 * emoji near the top.
 */
package pt.veltetra.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pt.veltetra.app.data.Story
import pt.veltetra.app.data.StorySlide
import pt.veltetra.app.ui.components.DataImage
import pt.veltetra.app.ui.theme.Cream
import pt.veltetra.app.ui.theme.gold
import pt.veltetra.app.ui.theme.navy900

@Composable
fun StoryViewer(
    story: Story,
    canDelete: (StorySlide) -> Boolean,
    onDelete: (StorySlide) -> Unit,
    onClose: () -> Unit,
) {
    // The current slide starts at 0, so story.slides needs at least one entry for the read of
    // story.slides[index] to succeed.
    var index by remember { mutableIntStateOf(0) }
    // Keyed on index, so each slide change creates a fresh Animatable at 0f and the current bar
    // restarts empty.
    val progress = remember(index) { Animatable(0f) }
    val last = story.slides.lastIndex

    // Avança automaticamente; no último slide, fecha.
    LaunchedEffect(index) {
        // A tap changes index, which cancels this coroutine mid-animation, so a manual advance
        // never also triggers the automatic one.
        progress.animateTo(1f, tween(4000, easing = LinearEasing))
        if (index < last) index++ else onClose()
    }

    // onDismissRequest closes the viewer, for example on back press, the same way as finishing the
    // last slide.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false), // fullscreen
    ) {
        // The slide is re-read on every recomposition, so it follows index changes made by the
        // effect or by taps.
        val slide = story.slides[index]
        val hasImage = slide.imageUri != null

        // A tap anywhere applies the same rule as the timer: it moves to the next slide, or closes
        // on the last one.
        Box(
            Modifier
                .fillMaxSize()
                .background(navy900)
                .clickable { if (index < last) index++ else onClose() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Foto em ecrã inteiro + degradé na parte de baixo
            if (hasImage) {
                // The non-null assertion holds because this branch runs only when hasImage is
                // true.
                DataImage(
                    slide.imageUri!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Keeps the top 55% transparent and darkens toward the bottom, where the text of
                // image slides is drawn.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.55f to Color.Transparent,
                                1f to Color(0xE6111A26),
                            ),
                        ),
                )
            }

            Column(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Barras de progresso (uma por slide)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each bar has weight 1f, so all bars share the width equally. For example,
                    // with 3 slides and index 1, the bars show 1f, the live animation value, and
                    // 0f.
                    story.slides.indices.forEach { i ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    i < index -> 1f
                                    i == index -> progress.value
                                    else -> 0f
                                }
                            },
                            modifier = Modifier.weight(1f),
                            color = gold,
                            trackColor = Cream.copy(alpha = 0.3f),
                        )
                    }
                }

                // With an image, the weighted spacer pushes all following content to the bottom.
                // Without one, a fixed 120dp gap leaves the emoji near the top.
                if (hasImage) Spacer(Modifier.weight(1f)) else Spacer(Modifier.height(120.dp))
                if (!hasImage) {
                    Text(text = slide.emoji, fontSize = 90.sp)
                    Spacer(Modifier.height(12.dp))
                }
                // Blank titles are skipped together with their spacer, so no empty gap remains.
                if (slide.title.isNotBlank()) {
                    Text(
                        text = slide.title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = Cream,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                if (slide.text.isNotBlank()) {
                    Text(
                        text = slide.text,
                        fontSize = 17.sp,
                        color = Cream,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(24.dp))
                // The " · Admin" suffix is added only when story.isAdmin is true.
                Text(
                    text = story.author + if (story.isAdmin) " · Admin" else "",
                    fontSize = 12.sp,
                    color = gold,
                )
                // The check runs per slide, so within one story some slides may offer deletion and
                // others may not.
                if (canDelete(slide)) {
                    // onDelete receives the current slide, and the viewer then closes instead of
                    // staying on that slide.
                    TextButton(onClick = { onDelete(slide); onClose() }) {
                        Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.width(6.dp))
                        Text("Eliminar", color = MaterialTheme.colorScheme.error)
                    }
                }
                // The extra bottom gap appears only in the bottom-anchored image layout.
                if (hasImage) Spacer(Modifier.height(8.dp))
            }
        }
    }
}
