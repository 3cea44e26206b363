/*
 * Models the app's screen state as one of three cases: restoring a session, signed out, or signed
 * in with loaded data and per-feature loading flags.
 */
package jp.sollanix.app.ui

import jp.sollanix.app.data.BiyoriUser
import jp.sollanix.app.data.CollectionDetail
import jp.sollanix.app.data.CollectionSummary
import jp.sollanix.app.data.EntryDetail
import jp.sollanix.app.data.LearningPlan
import jp.sollanix.app.data.PersonalEntryList
import jp.sollanix.app.data.QuizQuestion
import jp.sollanix.app.data.TaxonomyCatalog
import jp.sollanix.app.data.WordEntry

/**
 * Being sealed, its only subtypes are the three declared here, so a `when` over it can be
 * exhaustive without an else branch.
 */
sealed interface AppUiState {
    /**
     * Carries no data, so a single object instance serves every use.
     */
    data object Restoring : AppUiState
    /**
     * With its defaults, `SignedOut()` is a signed-out state that is not busy and has no error.
     */
    data class SignedOut(
        val isBusy: Boolean = false,
        val error: String? = null,
    ) : AppUiState

    /**
     * Only `user` is required; lists default empty, details null, flags false, and paging starts
     * at page 1 with no more pages; `quizCorrect` and `learningActionEntryId` are nullable, so
     * they can also hold no value.
     */
    data class SignedIn(
        val user: BiyoriUser,
        val daily: WordEntry? = null,
        val entries: List<WordEntry> = emptyList(),
        val entriesTotal: Int = 0,
        val entriesPage: Int = 1,
        val entriesHasMore: Boolean = false,
        val taxonomy: TaxonomyCatalog = TaxonomyCatalog(),
        val learningPlan: LearningPlan? = null,
        val entryDetail: EntryDetail? = null,
        val personalEntries: PersonalEntryList? = null,
        val collections: List<CollectionSummary> = emptyList(),
        val collectionDetail: CollectionDetail? = null,
        val quizQuestion: QuizQuestion? = null,
        val quizCorrect: Boolean? = null,
        val isLoadingDaily: Boolean = false,
        val isLoadingEntries: Boolean = false,
        val isLoadingEntriesMore: Boolean = false,
        val isLoadingLearning: Boolean = false,
        val learningActionEntryId: Long? = null,
        val isSavingLearningSettings: Boolean = false,
        val isLoadingEntryDetail: Boolean = false,
        val isEntryActionWorking: Boolean = false,
        val isLoadingPersonal: Boolean = false,
        val isLoadingCollections: Boolean = false,
        val isLoadingQuiz: Boolean = false,
        val isLoggingOut: Boolean = false,
        val error: String? = null,
        val learningError: String? = null,
    ) : AppUiState
}
