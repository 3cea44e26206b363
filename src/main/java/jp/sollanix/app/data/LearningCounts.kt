/*
 * Immutable value carrying six Int tallies; the constructor accepts any Int, including negatives.
 */
package jp.sollanix.app.data

data class LearningCounts(
    val favorites: Int,
    val history: Int,
    val notes: Int,
    val learning: Int,
    val due: Int,
    val mastered: Int,
)
