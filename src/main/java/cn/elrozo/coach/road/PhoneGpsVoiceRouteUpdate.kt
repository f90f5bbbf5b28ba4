/*
 * Pairs a new route state with any events raised alongside it, which default to none.
 */
package cn.elrozo.coach.road

data class PhoneGpsVoiceRouteUpdate(
    val state: PhoneGpsVoiceRouteState,
    val events: List<PhoneGpsVoiceRouteEvent> = emptyList(),
)
