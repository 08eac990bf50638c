/*
 * Orders posts by descending ts, so newer posts come first.
 */
package pt.veltetra.app.data

import kotlin.comparisons.compareValues

class PostTsComparator : Comparator<Post> { override fun compare(a: Post, b: Post) = compareValues(b.ts, a.ts) }
