package pt.veltetra.app.data

data class AppNotification(val id: String, val text: String, val ts: Long, val unread: Boolean)
