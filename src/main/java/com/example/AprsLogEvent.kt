package com.example

/**
 * One entry of the event log. timestamp defaults to creation time in epoch milliseconds.
 */
data class AprsLogEvent(
    val type: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
