package pt.veltetra.app.data

/** Os contos de um autor; ts é o do slide mais recente. */
data class Story(
    val author: String,
    val emoji: String,
    val isAdmin: Boolean,
    val slides: List<StorySlide>,
    val ts: Long
)

data class StorySlide(
    val id: String,
    val uid: String,
    val emoji: String,
    val title: String,
    val text: String,
    val imageUri: String?
)
