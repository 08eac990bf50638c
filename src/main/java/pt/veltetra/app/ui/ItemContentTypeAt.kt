package pt.veltetra.app.ui

/** Maps an index to the `contentType` of the item at that position in `items`. */
fun ItemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { contentType(items[it]) }
