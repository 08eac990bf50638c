package pt.veltetra.app.data

data class ChatMsg(val id: String, val mine: Boolean, val text: String, val ts: Long)
