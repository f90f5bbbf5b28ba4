package cn.elrozo.coach.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.Km3AnnotationAnchor
import cn.elrozo.coach.data.road.Km3AnnotationRole
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3LaneCandidateStatus
import cn.elrozo.coach.data.road.Km3ProjectAnnotation
import cn.elrozo.coach.data.road.Km3ProjectKind
import cn.elrozo.coach.data.road.Km3ProjectTemplateSnapshot
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.data.road.RoadProjectItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Route 1002: the ended route's markers, lane facts, projects, crosswalks and composition are
 * edited against a point picked on the track; the root is then frozen and its snapshot exported
 * through the system save dialog and read back for verification.
 */
@Composable
fun Km3CollectionEditorScreen(
    state: Km3CollectionUiState,
    viewModel: Km3CollectionViewModel,
    roadProjects: List<RoadProjectItem>,
    query: String,
    onBack: () -> Unit,
    onLoadRoadProjects: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val collectionId = remember(query) { parseRouteQuery(query)["collection_id"].orEmpty() }
    val selectedRef = remember { mutableStateOf<Km3TrackRef?>(null) }
    val selectedMarkerId = remember { mutableStateOf<String?>(null) }
    val projectKind = rememberSaveable { mutableStateOf(Km3ProjectKind.START) }
    val transitionStartMarkerId = remember { mutableStateOf<String?>(null) }
    // The token of the request whose save dialog was opened, so a request opens it only once.
    val launchedExportToken = rememberSaveable { mutableStateOf<String?>(null) }

    LaunchedEffect(collectionId) {
        if (collectionId.isNotBlank() && state.group.none { it.collectionId == collectionId }) viewModel.open(collectionId)
    }
    LaunchedEffect(Unit) { if (roadProjects.isEmpty()) onLoadRoadProjects() }

    // The frozen text is written to the chosen document as is, read back and handed to the view
    // model, which compares it with the frozen body and its SHA-256.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val request = state.exportRequest
        when {
            request == null -> Unit
            uri == null -> viewModel.cancelExport()
            else -> scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        val resolver = context.contentResolver
                        requireNotNull(resolver.openOutputStream(uri, "wt")) { "无法写入所选文件" }
                            .use { it.write(request.json.toByteArray(Charsets.UTF_8)) }
                        requireNotNull(resolver.openInputStream(uri)) { "无法回读所选文件" }
                            .use { it.readBytes().toString(Charsets.UTF_8) }
                    }
                }.onSuccess(viewModel::verifyExportedJson)
                    .onFailure { viewModel.reportExportFailure(it.message ?: "JSON 写入失败") }
            }
        }
    }
    LaunchedEffect(state.exportRequest?.token) {
        val request = state.exportRequest ?: return@LaunchedEffect
        if (launchedExportToken.value == request.token) return@LaunchedEffect
        launchedExportToken.value = request.token
        exportLauncher.launch(request.suggestedFileName)
    }

    val root = state.root
    Column(modifier = Modifier.fillMaxSize().background(Km3PageColor)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("返回", color = Color.White, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onBack).padding(4.dp))
            Text(root?.name.orEmpty(), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            root?.let { Text("定型编辑 · ${km3PhaseLabel(it.phase)}", color = Km3Muted, fontSize = 11.sp) }
        }
        if (root == null) {
            Text(state.message.ifBlank { "正在加载科三采集" }, color = Km3Muted, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            return@Column
        }
        val frozen = root.phase == Km3CollectionPhase.FINALIZED || root.phase == Km3CollectionPhase.READY_TO_SUBMIT
        val annotations = root.annotations
        // An anchor is the selected marker when one is selected, otherwise the selected track point.
        val anchor = selectedMarkerId.value?.let { Km3AnnotationAnchor(markerId = it) }
            ?: selectedRef.value?.let { Km3AnnotationAnchor(trackRef = it) }
        Row(modifier = Modifier.weight(1f).fillMaxWidth().padding(5.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .border(1.dp, Km3BorderColor, RoundedCornerShape(7.dp))
                    .background(Km3PanelColor, RoundedCornerShape(7.dp)),
            ) {
                Km3TrackCanvas(
                    groups = state.group,
                    active = state.active ?: root,
                    root = root,
                    acceptedSample = null,
                    vehicleHeadingDegrees = null,
                    selectedTrackRef = selectedRef.value,
                    locateRequest = 0,
                    onSelectTrack = { trackRef ->
                        selectedRef.value = trackRef
                        selectedMarkerId.value = state.group.asSequence()
                            .flatMap { it.markers.asSequence() }
                            .firstOrNull { it.trackRef == trackRef }
                            ?.markerId
                    },
                    canAnchorMarker = false,
                    modifier = Modifier.fillMaxSize(),
                    onAnchorMarker = {},
                )
                if (state.message.isNotBlank()) {
                    Text(
                        state.message,
                        color = if (state.saveState == Km3SaveState.FAILED) Km3Red else Km3Muted,
                        fontSize = 9.sp,
                        maxLines = 2,
                        modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                            .background(Km3PageColor.copy(alpha = 0.72f), RoundedCornerShape(4.dp)).padding(4.dp),
                    )
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .border(1.dp, Km3BorderColor, RoundedCornerShape(7.dp))
                    .background(Km3PanelColor, RoundedCornerShape(7.dp))
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item(key = "snapshot") {
                    Km3EditorSection("快照") {
                        Km3EditorLine(
                            listOfNotNull(
                                root.latestFinalizedVersion?.let { "已冻结 v$it" },
                                root.latestReadyVersion?.let { "已导出 v$it" },
                            ).joinToString(" · ").ifBlank { "工作版本" },
                        )
                        root.lastExportError?.let { Km3EditorLine("导出失败：$it", Km3Red) }
                        state.freezeIssues.forEach { Km3EditorLine(it, Km3Red) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (frozen) {
                                Km3EditorAction("导出 JSON", root.phase == Km3CollectionPhase.FINALIZED && state.exportRequest == null) { viewModel.prepareExport() }
                                Km3EditorAction("派生新版本") { viewModel.deriveEditable() }
                            } else {
                                Km3EditorAction("冻结快照") { viewModel.finalizeSnapshot() }
                            }
                        }
                    }
                }
                item(key = "composition") {
                    Km3EditorSection("线路组合") {
                        annotations?.routeUses.orEmpty().forEachIndexed { index, use ->
                            val ref = selectedRef.value?.takeIf { it.collectionId == use.collectionId }
                            Km3EditorLine("${km3SessionLabel(state, use.collectionId)} · 分段${use.segment + 1} · ${use.startRef.sequence}–${use.endRef.sequence}")
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Km3EditorAction("上移", !frozen && index > 0) { viewModel.moveRouteUse(index, -1) }
                                Km3EditorAction("下移", !frozen && index < annotations!!.routeUses.lastIndex) { viewModel.moveRouteUse(index, 1) }
                                Km3EditorAction("起点", !frozen && ref != null) { viewModel.updateRouteUse(index, ref!!, use.endRef) }
                                Km3EditorAction("终点", !frozen && ref != null) { viewModel.updateRouteUse(index, use.startRef, ref!!) }
                                Km3EditorAction("删", !frozen, Km3Red) { viewModel.removeRouteUse(index) }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Km3EditorAction("载入分段", !frozen) { viewModel.populateRouteUses() }
                            Km3EditorAction(
                                if (annotations?.compositionConfirmed == true) "已确认" else "确认组合",
                                !frozen && annotations?.compositionConfirmed == false && annotations.routeUses.isNotEmpty(),
                            ) { viewModel.confirmComposition() }
                        }
                    }
                }
                item(key = "markers") {
                    Km3EditorSection("点位") {
                        state.group.forEach { session ->
                            session.markers.forEach { marker ->
                                val ref = selectedRef.value?.takeIf { it.collectionId == session.collectionId }
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Km3EditorLine(
                                        "${km3SessionLabel(state, session.collectionId)} 点位${marker.ordinal} · ${marker.trackRef?.sequence ?: "待绑定"}",
                                        if (marker.trackRef == null) Km3Red else Color.White,
                                        Modifier.weight(1f).clickable {
                                            selectedMarkerId.value = marker.markerId
                                            selectedRef.value = marker.trackRef
                                        },
                                    )
                                    Km3EditorAction("绑定", !frozen && ref != null) { viewModel.bindMarker(session.collectionId, marker.markerId, ref!!) }
                                    Km3EditorAction("删", !frozen, Km3Red) { viewModel.deleteMarker(session.collectionId, marker.markerId) }
                                }
                            }
                        }
                        Km3EditorAction("在所选轨迹点加点位", !frozen && selectedRef.value != null) {
                            val ref = selectedRef.value!!
                            viewModel.addEditorMarker(ref.collectionId, ref)
                        }
                    }
                }
                item(key = "lanes") {
                    Km3EditorSection("车道") {
                        state.group.forEach { session ->
                            session.roadSections.forEach { section ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Km3EditorLine(
                                        "断面@${section.startRef.sequence} ${section.laneCount}车道 ${"%.2f".format(section.laneWidthMeters)}m",
                                        modifier = Modifier.weight(1f),
                                    )
                                    Km3EditorAction("−", !frozen && section.laneCount > 1) {
                                        viewModel.correctRoadSection(session.collectionId, section.roadSectionId, section.laneCount - 1, section.laneWidthMeters)
                                    }
                                    Km3EditorAction("+", !frozen) {
                                        viewModel.correctRoadSection(session.collectionId, section.roadSectionId, section.laneCount + 1, section.laneWidthMeters)
                                    }
                                    val ref = selectedRef.value?.takeIf { it.collectionId == session.collectionId }
                                    Km3EditorAction("移到所选", !frozen && ref != null) {
                                        viewModel.moveRoadSectionStart(session.collectionId, section.roadSectionId, ref!!)
                                    }
                                }
                            }
                            session.laneObservations.forEach { observation ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Km3EditorLine(
                                        "第${observation.laneIndex}车道 ${observation.startRef.sequence}–${observation.endRef.sequence}",
                                        modifier = Modifier.weight(1f),
                                    )
                                    Km3EditorAction("−", !frozen && observation.laneIndex > 1) {
                                        viewModel.correctLaneObservation(session.collectionId, observation.observationId, observation.laneIndex - 1, observation.startRef, observation.endRef)
                                    }
                                    Km3EditorAction("+", !frozen) {
                                        viewModel.correctLaneObservation(session.collectionId, observation.observationId, observation.laneIndex + 1, observation.startRef, observation.endRef)
                                    }
                                }
                            }
                            session.laneChangeCandidates.filter { it.status == Km3LaneCandidateStatus.PENDING }.forEach { candidate ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Km3EditorLine(
                                        "变道候选 ${candidate.fromLaneIndex}→${candidate.toLaneIndex} · ${candidate.startRef.sequence}–${candidate.endRef.sequence}",
                                        modifier = Modifier.weight(1f),
                                    )
                                    Km3EditorAction("确认", !frozen) { viewModel.resolveCandidate(session.collectionId, candidate.candidateId, true) }
                                    Km3EditorAction("拒绝", !frozen, Km3Red) { viewModel.resolveCandidate(session.collectionId, candidate.candidateId, false) }
                                }
                            }
                        }
                        annotations?.laneTransitions.orEmpty().forEach { transition ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Km3EditorLine(transition.kind.displayName, modifier = Modifier.weight(1f))
                                Km3EditorAction("删", !frozen, Km3Red) { viewModel.removeLaneTransition(transition.transitionId) }
                            }
                        }
                        // A right-lane transition runs from one selected marker to a later one of
                        // the same session.
                        val marker = selectedMarkerId.value
                        val startId = transitionStartMarkerId.value
                        if (startId == null) {
                            Km3EditorAction("所选点位为右侧增车道起点", !frozen && marker != null) { transitionStartMarkerId.value = marker }
                        } else {
                            Km3EditorAction("所选点位为右侧增车道终点", !frozen && marker != null && marker != startId) {
                                val session = state.group.firstOrNull { envelope -> envelope.markers.any { it.markerId == startId } }
                                if (session != null) viewModel.addRightLaneTransition(session.collectionId, startId, marker!!)
                                transitionStartMarkerId.value = null
                            }
                        }
                    }
                }
                item(key = "projects") {
                    Km3EditorSection("项目") {
                        annotations?.projects.orEmpty().forEach { project ->
                            Km3EditorProject(state, project, anchor, frozen, viewModel)
                        }
                        Km3EditorLine("添加：先选类型，再点模板")
                        Km3ProjectKind.entries.chunked(4).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                row.forEach { kind ->
                                    Km3EditorAction(kind.displayName, !frozen, if (kind == projectKind.value) Km3Red else Color.White) { projectKind.value = kind }
                                }
                            }
                        }
                        if (roadProjects.isEmpty()) {
                            Km3EditorAction("加载项目模板", !frozen) { onLoadRoadProjects() }
                        }
                        roadProjects.forEach { item ->
                            Km3EditorAction("+ ${item.name}", !frozen) { viewModel.addProject(projectKind.value, item.toKm3TemplateSnapshot()) }
                        }
                    }
                }
                item(key = "crosswalks") {
                    Km3EditorSection("斑马线") {
                        annotations?.crosswalks.orEmpty().forEachIndexed { index, crosswalk ->
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Km3EditorLine(
                                    "斑马线${index + 1} ${km3AnchorLabel(crosswalk.startAnchor, state)}–${km3AnchorLabel(crosswalk.endAnchor, state)}",
                                    modifier = Modifier.weight(1f),
                                )
                                Km3EditorAction("起", !frozen && anchor != null) { viewModel.setCrosswalkAnchor(crosswalk.crosswalkId, true, anchor) }
                                Km3EditorAction("止", !frozen && anchor != null) { viewModel.setCrosswalkAnchor(crosswalk.crosswalkId, false, anchor) }
                                Km3EditorAction("删", !frozen, Km3Red) { viewModel.removeCrosswalk(crosswalk.crosswalkId) }
                            }
                        }
                        Km3EditorAction("添加斑马线", !frozen) { viewModel.addCrosswalk() }
                    }
                }
            }
        }
    }
}

/** The anchors a project of each kind takes, as the validator asks for them. */
private fun km3ProjectRoles(kind: Km3ProjectKind): List<Km3AnnotationRole> = when (kind) {
    Km3ProjectKind.LEFT_TURN,
    Km3ProjectKind.RIGHT_TURN,
    Km3ProjectKind.INTERSECTION_STRAIGHT,
    Km3ProjectKind.U_TURN,
    -> listOf(Km3AnnotationRole.START, Km3AnnotationRole.STOP_LINE, Km3AnnotationRole.ENTRY_CANDIDATE)
    Km3ProjectKind.PULL_OVER -> listOf(Km3AnnotationRole.START, Km3AnnotationRole.PARKING_START, Km3AnnotationRole.PARKING_END)
    else -> listOf(Km3AnnotationRole.START, Km3AnnotationRole.END)
}

private fun km3RoleLabel(role: Km3AnnotationRole): String = when (role) {
    Km3AnnotationRole.START -> "起点"
    Km3AnnotationRole.END -> "终点"
    Km3AnnotationRole.STOP_LINE -> "停止线"
    Km3AnnotationRole.ENTRY_CANDIDATE -> "候选入口"
    Km3AnnotationRole.PARKING_START -> "停车开始"
    Km3AnnotationRole.PARKING_END -> "停车终点"
}

private fun Km3ProjectAnnotation.anchorOf(role: Km3AnnotationRole): Km3AnnotationAnchor? = when (role) {
    Km3AnnotationRole.START -> startAnchor
    Km3AnnotationRole.END -> endAnchor
    Km3AnnotationRole.STOP_LINE -> stopLineAnchor
    Km3AnnotationRole.ENTRY_CANDIDATE -> entryCandidateAnchor
    Km3AnnotationRole.PARKING_START -> parkingStartAnchor
    Km3AnnotationRole.PARKING_END -> parkingEndAnchor
}

/** The project dictionary's item as the template copy a KM3 project keeps. */
private fun RoadProjectItem.toKm3TemplateSnapshot(): Km3ProjectTemplateSnapshot = Km3ProjectTemplateSnapshot(
    templateId = id.toLongOrNull(),
    name = name,
    functionName = functionName,
    startText = startText,
    middleText = middleText,
    endText = endText,
)

private fun km3SessionLabel(state: Km3CollectionUiState, collectionId: String): String =
    if (collectionId == state.root?.collectionId) "主采集" else "补充${state.group.indexOfFirst { it.collectionId == collectionId }}"

private fun km3AnchorLabel(anchor: Km3AnnotationAnchor?, state: Km3CollectionUiState): String = when {
    anchor == null -> "未设"
    anchor.markerId != null -> state.group.asSequence().flatMap { it.markers.asSequence() }
        .firstOrNull { it.markerId == anchor.markerId }?.let { "点位${it.ordinal}" } ?: "点位"
    else -> "#${anchor.trackRef?.sequence}"
}

@Composable
private fun Km3EditorProject(
    state: Km3CollectionUiState,
    project: Km3ProjectAnnotation,
    anchor: Km3AnnotationAnchor?,
    frozen: Boolean,
    viewModel: Km3CollectionViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Km3EditorLine("${project.templateSnapshot.name} · ${project.kind.displayName}", Color.White, Modifier.weight(1f))
            Km3EditorAction("删", !frozen, Km3Red) { viewModel.removeProject(project.projectId) }
        }
        km3ProjectRoles(project.kind).forEach { role ->
            val current = project.anchorOf(role)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Km3EditorLine("${km3RoleLabel(role)} ${km3AnchorLabel(current, state)}", Km3Muted, Modifier.weight(1f))
                Km3EditorAction("设为所选", !frozen && anchor != null) { viewModel.setProjectAnchor(project.projectId, role, anchor) }
                Km3EditorAction("清除", !frozen && current != null) { viewModel.setProjectAnchor(project.projectId, role, null) }
            }
        }
        // Lane change and overtaking link the confirmed lane-change candidates they cover.
        if (project.kind == Km3ProjectKind.LANE_CHANGE || project.kind == Km3ProjectKind.OVERTAKING) {
            state.group.flatMap { it.laneChangeCandidates }.filter { it.status == Km3LaneCandidateStatus.CONFIRMED }.forEach { candidate ->
                val linked = candidate.candidateId in project.laneChangeCandidateIds
                Km3EditorAction(
                    "${if (linked) "✓" else "○"} 变道 ${candidate.fromLaneIndex}→${candidate.toLaneIndex} · ${candidate.startRef.sequence}",
                    !frozen,
                ) { viewModel.toggleProjectCandidate(project.projectId, candidate.candidateId) }
            }
        }
    }
}

@Composable
private fun Km3EditorSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun Km3EditorLine(text: String, color: Color = Km3Muted, modifier: Modifier = Modifier) {
    Text(text, color = color, fontSize = 10.sp, modifier = modifier)
}

@Composable
private fun Km3EditorAction(label: String, enabled: Boolean = true, color: Color = Color.White, onClick: () -> Unit) {
    Text(
        label,
        color = if (enabled) color else Km3Muted,
        fontSize = 10.sp,
        modifier = Modifier
            .background(Km3PageColor, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    )
}
