package pt.veltetra.app.data

data class Post(
    val id: String,
    val uid: String,      // autor
    val author: String,
    val role: Role,
    val title: String,
    val body: String,
    val tag: String,
    val up: List<String>, // uids que deram upvote
    val down: List<String>,
    val cc: Int,          // nº de comentários
    val ts: Long,
) {
    /**
     * Net score, which can go negative: 2 upvotes and 5 downvotes give -3.
     */
    val votes: Int get() = up.size - down.size
}
