package pt.veltetra.app.data

/** A conta com sessão iniciada: o perfil de users/{uid} e o papel de roles/{uid}. */
data class Me(
    val uid: String,
    val name: String,
    val bio: String,
    val avatar: String?,
    val isAdmin: Boolean,
    val isPrivate: Boolean
)
