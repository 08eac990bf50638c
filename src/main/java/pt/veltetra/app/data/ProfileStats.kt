package pt.veltetra.app.data

/**
 * Only pending has a default, an empty list, so callers may omit it.
 */
data class ProfileStats(
    val posts: Int,
    val followers: List<String>,
    val following: List<String>,
    val pending: List<String> = emptyList() // pedidos de seguir a aguardar aprovação
)
