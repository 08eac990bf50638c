/*
 * Sorts document snapshots ascending by the value Repository.ts returns for each.
 */
package pt.veltetra.app.data

import com.google.firebase.firestore.DocumentSnapshot

class DocTsComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int =
        compareValues(Repository.ts(a), Repository.ts(b))
}
