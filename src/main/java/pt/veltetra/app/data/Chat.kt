package pt.veltetra.app.data

/** Uma conversa: o outro membro, a última mensagem e se fui eu a enviá-la. */
data class Chat(
    val id: String,
    val other: String,
    val last: String,
    val mine: Boolean,
    val lastTs: Long,
    val unread: Boolean
)
