/*
 * Orders stories so those with isAdmin true come before the rest.
 */
package pt.veltetra.app.data

class AdminFirstComparator : Comparator<Story> {
    override fun compare(a: Story, b: Story): Int =
        compareValues(b.isAdmin, a.isAdmin)
}
