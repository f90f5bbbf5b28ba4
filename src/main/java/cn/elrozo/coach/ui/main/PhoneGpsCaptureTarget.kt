/*
 * Describes what a phone GPS capture is recorded for: a standalone template key, a route project
 * with its spec, mode and role, or nothing, each exposing a PhoneGpsVoice.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteProjectSpec
import cn.elrozo.coach.data.road.PhoneGpsVoice

internal sealed interface PhoneGpsCaptureTarget {
    val voice: PhoneGpsVoice

    data class Standalone(
        override val voice: PhoneGpsVoice,
        val templateKey: String,
    ) : PhoneGpsCaptureTarget

    data class Project(
        override val voice: PhoneGpsVoice,
        val projectId: String,
        val spec: PhoneGpsRouteProjectSpec,
        val mode: String,
        val role: String,
    ) : PhoneGpsCaptureTarget

    object Unassigned : PhoneGpsCaptureTarget {
        /**
         * Being an object, Unassigned shares this single PhoneGpsVoice(false, null) across every
         * reference.
         */
        override val voice: PhoneGpsVoice = PhoneGpsVoice(false, null)
    }
}
