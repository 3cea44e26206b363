/*
 * Gathers a word entry with its examples, sources, audio clips, related entries and collection
 * summaries, while the personal part is nullable.
 */
package jp.sollanix.app.data

data class EntryDetail(
    val entry: WordEntry,
    val examples: List<ExampleSentence>,
    val sources: List<SourceReference>,
    val audioClips: List<OriginalAudioClip>,
    val related: List<WordEntry>,
    val personal: EntryPersonal?,
    val collections: List<CollectionSummary>
)
