/*
 * Puts one event at the front of the manager's shared log list.
 */
package com.example

private suspend fun AprsManager.prependLogEvent(event: AprsLogEvent) {
    // Newest event goes first; the list is capped at 200 entries (this one plus 199
    // older).
    _logs.value = listOf(event) + _logs.value.take(199)
}
