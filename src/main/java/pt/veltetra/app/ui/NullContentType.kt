package pt.veltetra.app.ui

/** `items`' default `contentType`: no content type for any item. */
val NullContentType: (Any?) -> Any? = { null }
