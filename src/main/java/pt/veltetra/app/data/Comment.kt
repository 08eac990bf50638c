package pt.veltetra.app.data

data class Comment(val id: String, val uid: String, val author: String, val text: String, val ts: Long)
