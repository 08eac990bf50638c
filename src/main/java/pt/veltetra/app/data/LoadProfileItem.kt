/*
 * Delegates to Repository.loadProfile, returning null when it yields no profile.
 */
package pt.veltetra.app.data

internal suspend fun loadProfileItem(id: String): Profile? = Repository.loadProfile(id)
