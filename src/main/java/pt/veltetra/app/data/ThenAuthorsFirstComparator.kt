package pt.veltetra.app.data

import kotlin.comparisons.compareValues

class ThenAuthorsFirstComparator(private val comparator: Comparator<Post>, private val uids: Set<String>) : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int {
        var result = comparator.compare(a, b)
        // Only on a tie are posts whose uid is in uids put ahead of the rest.
        if (result == 0) result = compareValues(b.uid in uids, a.uid in uids)
        return result
    }
}
