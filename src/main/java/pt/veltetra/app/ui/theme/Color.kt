package pt.veltetra.app.ui.theme

val Gold = gold
val Navy900 = navy900
