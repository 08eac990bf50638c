package pt.veltetra.app.data

import kotlin.comparisons.compareValues

class ThenVotesComparator(private val comparator: Comparator<Post>) : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int {
        val previousCompare = comparator.compare(a, b)
        // Ties fall through to votes, highest first: 7 votes comes before 3.
        return if (previousCompare != 0) previousCompare else compareValues(b.votes, a.votes)
    }
}
