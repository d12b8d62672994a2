/*
 * Holds one message's sender, recipient, text, send time and direction.
 */
package com.example

import java.io.Serializable

/**
 * The timestamp defaults to creation time, in epoch milliseconds.
 */
data class AprsMessage(
    val sender: String,
    val recipient: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isIncoming: Boolean
) : Serializable
