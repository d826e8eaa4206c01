package com.alvizo.support

import androidx.annotation.Keep
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private const val MS_TO_NS = 1_000_000

/**
 * Largest millisecond count whose nanosecond value fits in a Long; longer delays saturate.
 */
private const val MAX_MS = Long.MAX_VALUE / MS_TO_NS

@Keep
public fun tickerFlow(interval: Long, initial: Long = interval): Flow<Long> = flow {
    val start = System.nanoTime()
    require(interval >= 0) { "Expected non-negative interval, but has $interval ms" }
    require(initial >= 0) { "Expected non-negative initial delay, but has $initial ms" }
    val firstEmission = start + delayToNanos(initial)
    var timeOfNextEmission = firstEmission
    val d = delayToNanos(interval)
    while (true) {
        val now = System.nanoTime()
        val delta = maxOf(timeOfNextEmission - now, 0L)
        // A zero interval emits back to back without waiting. The first emission is not skipped
        // when late; a later late one waits for the next phase.
        if (delta == 0L && d != 0L && timeOfNextEmission != firstEmission) {
            // Compute a phase offset for the next emission
            val nextDelay = d - (now - timeOfNextEmission) % d
            timeOfNextEmission = now + nextDelay
            delay(delayNanosToMillis(nextDelay))
        } else {
            delay(delayNanosToMillis(delta))
        }

        // Emits the scheduled time since start in ms, not the actual wake-up time.
        emit(delayNanosToMillis(timeOfNextEmission - start))
        timeOfNextEmission += d
    }
}

private fun delayNanosToMillis(timeNanos: Long): Long = timeNanos / MS_TO_NS

private fun delayToNanos(timeMillis: Long): Long = when {
    timeMillis <= 0L -> 0L
    timeMillis >= MAX_MS -> Long.MAX_VALUE
    else -> timeMillis * MS_TO_NS
}
