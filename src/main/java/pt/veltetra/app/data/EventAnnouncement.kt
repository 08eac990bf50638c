package pt.veltetra.app.data

data class EventAnnouncement(val id: String, val title: String, val date: String, val place: String, val ts: Long)
