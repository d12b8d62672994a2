package com.example

/**
 * Only hands the event to appendLogToFile; _logs is not updated here.
 */
private suspend fun AprsManager.logEvent2(event: AprsLogEvent) = appendLogToFile(event)
