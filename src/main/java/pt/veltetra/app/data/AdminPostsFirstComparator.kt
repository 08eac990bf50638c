package pt.veltetra.app.data

import kotlin.comparisons.compareValues

/**
 * Admin posts come first: b and a are swapped, so true ranks ahead of false.
 */
class AdminPostsFirstComparator : Comparator<Post> {
    override fun compare(a: Post, b: Post): Int = compareValues(b.role == Role.ADMIN, a.role == Role.ADMIN)
}
