/*
 * Supplies two fixed sample profiles, each built lazily on first access.
 */
package org.draritro.chat.ui

object DemoProfiles {
    val alice by lazy { DemoProfile("Alice", "pqc1-alice-L4ZY-demo", "A", true) }
    val bob by lazy { DemoProfile("Bob", "pqc1-bob-L4ZY-demo", "B", true) }
}
