/*
 * Wraps the ordered list of dated sections that together make up the cash history.
 */
package cn.elrozo.coach.data.cash

data class CashHistorySnapshot(
    val sections: List<CashHistorySection>
)
