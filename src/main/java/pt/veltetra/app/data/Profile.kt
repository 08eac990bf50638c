/*
 * Holds one user's profile; only uid and name lack defaults.
 */
package pt.veltetra.app.data

data class Profile(
    val uid: String,
    val name: String,
    val bio: String = "",
    val avatarUri: String? = null,
    val isAdmin: Boolean = false,
    val isPrivate: Boolean = false
)
