package pt.veltetra.app.data

/**
 * Returning early on a failed wipe leaves the login in place, so data and account never diverge.
 */
internal suspend fun deleteProfileAction(uid: String, name: String) {
    try {
        Repository.wipe(uid, name, true)
    } catch (e: Exception) {
        Repository._notice.value = "Não foi possível apagar os dados do perfil."
        return
    }
    // The login is only removed once the profile data is gone; null means success.
    val authErr = Repository.deleteAuthAccount(uid)
    Repository._notice.value =
        if (authErr == null) "Conta apagada por completo."
        else "Dados apagados, mas o login não: $authErr"
}
