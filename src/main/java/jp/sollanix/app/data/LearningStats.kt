/*
 * Groups integer learning counters: today's progress, review counts, answer tallies, weak count
 * and streak days.
 */
package jp.sollanix.app.data

data class LearningStats(
    val todayDone: Int,
    val todayTotal: Int,
    val todayReviews: Int,
    val weekReviews: Int,
    val correct: Int,
    val incorrect: Int,
    val weak: Int,
    val streakDays: Int,
)
