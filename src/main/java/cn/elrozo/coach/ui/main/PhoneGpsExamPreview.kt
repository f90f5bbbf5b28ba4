/*
 * Builds a fixed `PhoneGpsExamUiState` for UI previews, with no server or sensor input. Catalog
 * specs become route steps, each step's location becomes one track point, and steps plus track
 * form one `PhoneGpsFinalRoute`. A voice state is parked on one step, and the route and voice
 * state are then reused by the route summary, the pinned route and the display mapping. Reusing
 * one route UUID throughout keeps every part of the preview pointing at the same route.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsExamDirectory
import cn.elrozo.coach.data.road.PhoneGpsExamField
import cn.elrozo.coach.data.road.PhoneGpsFinalRoute
import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsRouteJson
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.PhoneGpsTrackPoint
import cn.elrozo.coach.data.road.PhoneGpsVoice
import cn.elrozo.coach.data.road.phoneGpsRouteProjectCatalog
import cn.elrozo.coach.data.student.BoundStudent
import cn.elrozo.coach.location.PhoneGpsAccuracyGrade
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.road.PhoneGpsExamDisplayMapper
import cn.elrozo.coach.road.PhoneGpsVoiceRouteState
import cn.elrozo.coach.road.PhoneGpsVoiceSessionStatus
import cn.elrozo.coach.road.PinnedPhoneGpsRoute
import cn.elrozo.coach.speech.LocalSpeechCapability
import cn.elrozo.coach.speech.LocalSpeechProbeStatus

// Static sample state for UI previews; built from the project catalog, not from server data.
internal fun phoneGpsExamPreviewState(): PhoneGpsExamUiState {
  // Each catalog spec becomes one step, with order index+1, a step id of previewUuid(order) and an
  // item id of previewUuid(101+index). Items 8, 12 and 13 get no continuous voice and a null
  // sourceText; every other item gets "前方" plus its name. Latitude rises 0.00016 per step, while
  // longitude cycles through five offsets via index % 5. For example, index 7 gives latitude
  // 22.57912 and longitude 113.0805.
  val steps = phoneGpsRouteProjectCatalog.mapIndexed { index, spec ->
    val order = index + 1
    // targetSide is "point" only for point-mode specs; every other mode targets "start".
    PhoneGpsRouteStep(
      routeStepId = previewUuid(order),
      order = order,
      anchorType = "project_anchor",
      multiSubjectItemId = previewUuid(101 + index),
      itemId = spec.itemId,
      itemNameSnapshot = spec.name,
      functionNameSnapshot = spec.functionName,
      mode = spec.mode,
      targetSide = if (spec.mode == "point") "point" else "start",
      voice =
        PhoneGpsVoice(
          continuousVoiceEnabled = spec.itemId !in setOf(8, 12, 13),
          sourceText =
            "前方${spec.name}".takeIf { spec.itemId !in setOf(8, 12, 13) },
        ),
      location =
        PhoneGpsLocationFact(
          fixRole = "gps:preview:$index",
          latitude = 22.5780 + index * 0.00016,
          longitude = 113.0800 + index % 5 * 0.00025,
          horizontalAccuracyMeters = 4.2,
          speedMetersPerSecond = 6.0,
          bearingDegrees = 197.0,
          fixTimeMs = index + 1L,
          monotonicTimeMs = index + 1L,
        ),
    )
  }
  // The track mirrors the steps one for one. requireNotNull cannot fail here because every step
  // built above sets a location.
  val track =
    steps.mapIndexed { index, step ->
      val fact = requireNotNull(step.location)
      // The track index equals the step's list position, so point i belongs to step order i+1.
      PhoneGpsTrackPoint(
        latitude = fact.latitude,
        longitude = fact.longitude,
        bearingDegrees = fact.bearingDegrees,
        speedMetersPerSecond = fact.speedMetersPerSecond,
        timestampMs = fact.timeMs,
        index = index,
      )
    }
  // This UUID is reused by the voice state, the route summary and the pinned route, so all of them
  // refer to this one route.
  val route =
    PhoneGpsFinalRoute(
      routeUuid = "10000000-0000-4000-8000-000000000001",
      examFieldId = 1L,
      name = "UI 设计预览线路（非线上数据）",
      track = track,
      steps = steps,
      startedAtMonotonicMs = 1L,
    )
  // The session is placed on steps[5], the sixth step (order 6). This needs the catalog to hold at
  // least six specs; otherwise the index throws.
  val voiceState =
    PhoneGpsVoiceRouteState(
      status = PhoneGpsVoiceSessionStatus.READY,
      routeUuid = route.routeUuid,
      routeVersion = 1,
      currentStepId = steps[5].routeStepId,
      currentOrder = steps[5].order,
    )
  // The directory has one field with id 1, matching the route's examFieldId.
  val directory =
    PhoneGpsExamDirectory(
      studentId = 440700L,
      studentLabel = "440700",
      coachName = "设计预览",
      bindingId = 1,
      fields = listOf(
        PhoneGpsExamField(
          examFieldId = 1L,
          examFieldName = "预览考场",
        ),
      ),
    )
  // first() is safe only because the directory above always has exactly one field.
  val currentField = directory.fields.first()
  // currentStudent has the same content as the sole bound student. selectedRoute stays null while
  // loadedRoute is set. The pinned JSON is serialized from the same route, and the display is
  // mapped from the same route and voice state, so those parts of the preview stay consistent.
  // pointCount is taken from the track size instead of being hard-coded.
  return PhoneGpsExamUiState(
    isRefreshing = false,
    boundStudents =
      listOf(
        BoundStudent(
          studentId = "1",
          label = "小林学员",
          phone = "",
        ),
      ),
    currentStudent =
      BoundStudent(
        studentId = "1",
        label = "小林学员",
        phone = "",
      ),
    directory = directory,
    currentField = currentField,
    routes =
      listOf(
        PhoneGpsRouteSummary(
          id = 1L,
          routeUuid = route.routeUuid,
          examFieldId = 1L,
          routeName = route.name,
          sourceType = "phone_gps",
          sourceConfigSchemaVersion = "km3_phone_gps_route",
          sourceConfigVersion = 3,
          coordinateSystem = "wgs84",
          readiness = "published",
          engineVersion = 1,
          sourceConfigSha256 = "a".repeat(64),
          distanceMeters = 8_600.0,
          pointCount = track.size,
          enabled = true,
          publishedAt = 1_286L,
        ),
      ),
    selectedRoute = null,
    loadedRoute =
      PinnedPhoneGpsRoute(
        localRevision = 1L,
        routeUuid = route.routeUuid,
        engineVersion = 1,
        filePayloadSha256 = "a".repeat(64),
        canonicalJson = PhoneGpsRouteJson.routeToJson(route),
        route = route,
      ),
    speech =
      LocalSpeechCapability(
        status = LocalSpeechProbeStatus.READY,
        providerPackage = "com.iflytek.speechsuite",
        selectedVoiceName = "系统发音人",
        selectedLocale = "zh-CN",
        message = "中文离线语音已就绪",
      ),
    gps =
      PhoneGpsAdapterSnapshot(
        availability = PhoneGpsAvailabilityState.AVAILABLE,
        measurement =
          PhoneGpsMeasurement(
            provider = "gps",
            fixRole = "gps:preview:current",
            latitude = 22.5804,
            longitude = 113.0811,
            altitudeMeters = null,
            horizontalAccuracyMeters = 4.2,
            speedMetersPerSecond = 6.0,
            bearingDegrees = 197.0,
            fixTimeMs = 1L,
            monotonicTimeMs = 1L,
          ),
        message = "手机 GPS 可用",
        accuracyGrade = PhoneGpsAccuracyGrade.EXCELLENT,
      ),
    voiceState = voiceState,
    display =
      PhoneGpsExamDisplayMapper.map(
        route = route,
        voiceState = voiceState,
      ),
    voiceRunning = true,
    lastFixAgeMs = 0L,
    traveledMeters = 0.0,
  )
}

/**
 * Pads the number to 12 digits for the last UUID group. For example, 6 becomes
 * "00000000-0000-4000-8000-000000000006" and 101 ends in "000000000101".
 */
private fun previewUuid(value: Int): String =
  "00000000-0000-4000-8000-${value.toString().padStart(12, '0')}"
