/*
 * Suspends until the given drawer has finished opening.
 */
package pt.veltetra.app.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawer: DrawerState) { drawer.open() }
