package pt.veltetra.app.ui

/** Maps an index to the `key` of the item at that position in `items`. */
fun ItemKeyAt(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { key(items[it]) }
