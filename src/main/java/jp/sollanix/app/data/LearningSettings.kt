/*
 * Immutable value of three Int daily limits; the constructor accepts any Int value.
 */
package jp.sollanix.app.data

data class LearningSettings(
    val dailyNewLimit: Int,
    val dailyReviewLimit: Int,
    val dailyWeakLimit: Int,
)
