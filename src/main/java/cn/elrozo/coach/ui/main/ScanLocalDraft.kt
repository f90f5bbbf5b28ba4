/*
 * A null draftStorage gives success(null); a throwing scan becomes a failed Result.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan

internal fun scanLocalDraft(viewModel: PhoneGpsCollectionViewModel): Result<PhoneGpsRouteDraftScan?> =
    runCatching { viewModel.draftStorage?.scan() }
