package pt.veltetra.app.data

enum class Role { ADMIN, USER }
