/*
 * Immutable value bundling stats, counts, settings and a DailyStudyItem list into one result.
 */
package jp.sollanix.app.data

data class LearningPlan(
    val stats: LearningStats,
    val counts: LearningCounts,
    val settings: LearningSettings,
    val items: List<DailyStudyItem>,
)
