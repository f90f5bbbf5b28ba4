/*
 * Adapts the view model's beginInlineEdit into a String callback that takes the payload site id.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsInlineEditStarter(
    private val viewModel: PhoneGpsCollectionViewModel,
) : (String) -> Unit {
    override fun invoke(payloadSiteId: String) {
        viewModel.beginInlineEdit(payloadSiteId)
    }
}
