package pt.veltetra.app.data

import kotlin.comparisons.compareValues

class ThenTsComparator(private val comparator: Comparator<Post>) : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int {
        val previousCompare = comparator.compare(a, b)
        // Remaining ties put the larger ts, the newest post, first.
        return if (previousCompare != 0) previousCompare else compareValues(b.ts, a.ts)
    }
}
