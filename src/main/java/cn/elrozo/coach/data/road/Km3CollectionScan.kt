/*
 * Holds the summaries from a scan and corrupt file names, empty by default.
 */
package cn.elrozo.coach.data.road

data class Km3CollectionScan(
    val summaries: List<Km3CollectionSummary>,
    val corruptFiles: List<String> = emptyList()
)
