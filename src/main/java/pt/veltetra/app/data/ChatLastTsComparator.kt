/*
 * Sorts chats by lastTs descending, most recent chat first.
 */
package pt.veltetra.app.data

class ChatLastTsComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int =
        compareValues(b.lastTs, a.lastTs)
}
