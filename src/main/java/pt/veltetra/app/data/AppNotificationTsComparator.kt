/*
 * Sorts notifications newest first by comparing b.ts against a.ts.
 */
package pt.veltetra.app.data

class AppNotificationTsComparator : Comparator<AppNotification> {
    override fun compare(a: AppNotification, b: AppNotification): Int =
        compareValues(b.ts, a.ts)
}
