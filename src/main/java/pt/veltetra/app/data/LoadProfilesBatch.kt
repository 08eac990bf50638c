package pt.veltetra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Loads up to 60 profiles in parallel, dropping the ones that could not be loaded.
internal suspend fun loadProfilesBatch(ids: List<String>): List<Profile> = coroutineScope {
    // Ids past 60 are ignored; one throwing load cancels the rest and fails the batch.
    ids.take(60)
        .map { id -> async { loadProfileItem(id) } }
        .awaitAll()
        .filterNotNull()
}
