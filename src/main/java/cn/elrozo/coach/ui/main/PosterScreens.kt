/*
 * Builds the certificate-poster flow: a template grid, a create screen and an info screen, plus
 * the drawing and sharing helpers they rely on. Templates come from the fixed posterTemplates list
 * and pass between screens by id in the route query. The create screen keeps the chosen student,
 * the subject text and its own message in remembered state. Loading, submitting, messages and the
 * created id come from MainUiState, and a non-blank posterCreatedId triggers onCreated.
 * generatePosterFile renders a PNG into the cache for upload, and sharePoster downloads the
 * finished image into another cache directory and sends it through a FileProvider URI.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import cn.elrozo.coach.R
import cn.elrozo.coach.data.poster.PosterInfo
import cn.elrozo.coach.data.user.UserCenterProfile
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One certificate background: type is the "type" query of route 52 (reward or diploma), id the
 * "template" query of route 54.
 */
data class PosterTemplate(
    val id: String,
    val type: String,
    val title: String,
    val previewRes: Int,
    val imageRes: Int,
)

/**
 * Fixed catalogue of six reward and two diploma backgrounds, each with a small preview drawable
 * for the grids and a full image that generatePosterFile draws on. The first entry is also the
 * fallback when route 54 names an unknown template, and ids must stay unique because lookups use
 * firstOrNull.
 */
val posterTemplates: List<PosterTemplate> = listOf(
    PosterTemplate("award_01", "reward", "奖状", R.drawable.poster_preview_award_01, R.drawable.poster_award_01),
    PosterTemplate("award_02", "reward", "奖状", R.drawable.poster_preview_award_02, R.drawable.poster_award_02),
    PosterTemplate("award_03", "reward", "奖状", R.drawable.poster_preview_award_03, R.drawable.poster_award_03),
    PosterTemplate("award_04", "reward", "奖状", R.drawable.poster_preview_award_04, R.drawable.poster_award_04),
    PosterTemplate("award_05", "reward", "奖状", R.drawable.poster_preview_award_05, R.drawable.poster_award_05),
    PosterTemplate("award_06", "reward", "奖状", R.drawable.poster_preview_award_06, R.drawable.poster_award_06),
    PosterTemplate("diploma_01", "diploma", "毕业证书", R.drawable.poster_preview_diploma_01, R.drawable.poster_diploma_01),
    PosterTemplate("diploma_02", "diploma", "毕业证书", R.drawable.poster_preview_diploma_02, R.drawable.poster_diploma_02),
)

/**
 * Route 52: the templates of the type named in the query (reward when none); a tap hands the
 * template id on.
 */
@Composable
fun PosterHomeScreen(query: String, onBack: () -> Unit, onChooseTemplate: (String) -> Unit) {
    /**
     * A missing or blank type falls back to reward. Any other unknown value, say "foo", filters to
     * an empty list, so only the header shows, with the reward title because the type is not
     * diploma.
     */
    val type = parseRouteQuery(query)["type"].orEmpty().ifBlank { "reward" }
    val templates = posterTemplates.filter { it.type == type }
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader(if (type == "diploma") "毕业证书" else "奖状", onBack)
        // Two tiles per row, so the six reward templates give three rows and the two diplomas give
        // one.
        templates.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { template ->
                    Image(
                        painterResource(template.previewRes),
                        template.title,
                        Modifier.weight(1f).aspectRatio(0.75f).clip(RoundedCornerShape(6.dp))
                            .clickable { onChooseTemplate(template.id) }.testTag("poster-template-${template.id}"),
                        contentScale = ContentScale.Crop,
                    )
                }
                // A lone tile in an odd last row gets an equal-weight spacer, so it keeps half the
                // width instead of stretching across.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Route 54: pick a student and a subject name, draw the certificate and submit it; once the view
 * model reports the created id, onCreated opens it.
 */
@Composable
fun PosterCreateScreen(
    state: MainUiState,
    query: String,
    onBack: () -> Unit,
    onSubmit: (File, String, String) -> Unit,
    onCreated: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val templateId = parseRouteQuery(query)["template"].orEmpty()
    // A blank or unknown template id falls back to the first catalogue entry rather than failing.
    val template = posterTemplates.firstOrNull { it.id == templateId } ?: posterTemplates.first()
    // Holds the tapped student's id; the button resolves it against the current list only at click
    // time.
    val selectedStudentId = remember { mutableStateOf("") }
    val kmName = remember { mutableStateOf("") }
    // Messages raised by this screen itself, which take precedence over the view model's
    // posterMessage.
    val localMessage = remember { mutableStateOf("") }
    // Keyed on the created id, so the effect runs once per new value. The blank initial value is
    // ignored, and the same id reported twice does not navigate again.
    LaunchedEffect(state.posterCreatedId) {
        if (state.posterCreatedId.isNotBlank()) onCreated(state.posterCreatedId)
    }
    // Route 54 scrolls on its own, so the button below the students stays reachable.
    Column(Modifier.fillMaxWidth().background(Color.White).verticalScroll(rememberScrollState())) {
        LegacyPageHeader(template.title, onBack)
        Image(
            painterResource(template.previewRes),
            template.title,
            Modifier.fillMaxWidth().height(220.dp).padding(12.dp),
            contentScale = ContentScale.Fit,
        )
        Text("选择学员", Modifier.padding(horizontal = 15.dp, vertical = 8.dp), color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        when {
            // The loading text replaces the list only while the list is empty, so a reload with
            // students already present keeps them visible.
            state.posterLoading && state.posterStudents.isEmpty() -> PosterFeedback("学员加载中...")
            // With no students, posterMessage (for instance a load error) takes the list's place,
            // or a default empty text when it is blank.
            state.posterStudents.isEmpty() -> PosterFeedback(state.posterMessage.ifBlank { "暂无学员" })
            else -> state.posterStudents.forEach { student ->
                val selected = student.id == selectedStudentId.value
                // The label joins the non-blank nickname and phone with two spaces; tapping
                // anywhere on the row selects it and tints it.
                Text(
                    listOf(student.nickname, student.phone).filter { it.isNotBlank() }.joinToString("  "),
                    Modifier.fillMaxWidth().clickable { selectedStudentId.value = student.id }
                        .background(if (selected) Color(0xFFFFF3C4) else Color.White)
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                )
            }
        }
        OutlinedTextField(
            kmName.value,
            { kmName.value = it },
            Modifier.fillMaxWidth().padding(15.dp),
            placeholder = { Text("科目名称，如科目二") },
            singleLine = true,
        )
        // posterMessage is repeated here only when students exist, because with an empty list it
        // already fills the list slot. A non-blank local message always wins.
        val message = localMessage.value.ifBlank { state.posterMessage.takeIf { state.posterStudents.isNotEmpty() }.orEmpty() }
        if (message.isNotBlank()) PosterFeedback(message)
        Button(
            onClick = {
                val student = state.posterStudents.firstOrNull { it.id == selectedStudentId.value }
                if (student == null) {
                    // The lookup is by id against the list at this moment, so a selection that
                    // vanished after a reload is treated as no selection.
                    localMessage.value = "请选择学员"
                } else {
                    // Clears any earlier prompt before the asynchronous submit, so a stale message
                    // does not linger beside the new attempt.
                    localMessage.value = ""
                    // Runs in the composition's scope, which is cancelled when the screen leaves.
                    // kmName and localMessage go over as MutableState objects rather than as their
                    // current values.
                    scope.launch { posterCreateSubmit(context, template, student, state, kmName, onSubmit, localMessage) }
                }
            },
            enabled = !state.posterSubmitting,
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD102), contentColor = Color.Black),
        ) { Text(if (state.posterSubmitting) "生成中..." else "生成海报") }
    }
}

/**
 * Route 55: the created poster with its text and a share button.
 */
@Composable
fun PosterInfoScreen(state: MainUiState, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shareMessage = remember { mutableStateOf("") }
    // Read once per composition; a null info means either not loaded yet or not found, and
    // posterLoading tells the two apart below.
    val info = state.posterInfo
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("海报详情", onBack)
        when {
            info == null && state.posterLoading -> PosterFeedback("海报加载中...")
            // Not loading and still no info: shows posterMessage, or a default missing-poster text
            // when it is blank.
            info == null -> PosterFeedback(state.posterMessage.ifBlank { "海报不存在" })
            else -> {
                Text(info.title, Modifier.padding(15.dp), color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Coil loads info.path asynchronously and scales the image to the column width,
                // keeping its aspect ratio.
                AsyncImage(info.path, info.title, Modifier.fillMaxWidth().padding(horizontal = 15.dp), contentScale = ContentScale.FillWidth)
                if (info.instr.isNotBlank()) Text(info.instr, Modifier.padding(15.dp), color = Color(0xFF666666), fontSize = 14.sp)
                if (shareMessage.value.isNotBlank()) PosterFeedback(shareMessage.value)
                Button(
                    onClick = { scope.launch { posterInfoShare(context, info, shareMessage) } },
                    modifier = Modifier.fillMaxWidth().padding(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD102), contentColor = Color.Black),
                ) { Text("分享海报") }
            }
        }
    }
}

@Composable
private fun PosterFeedback(text: String) {
    // Common grey full-width row for the loading, empty and error texts on all three poster
    // screens.
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp), color = Color(0xFF888888), fontSize = 14.sp)
}

/** The subject name typed on the create screen. */
internal fun trimmedKmName(kmName: MutableState<String>): String = kmName.value.trim()

/** Shows a create-screen failure. */
internal fun showPosterCreateMessage(localMessage: MutableState<String>, message: String) {
    // Overwrites any earlier text; the create screen renders it only when non-blank, so an empty
    // string hides it.
    localMessage.value = message
}

/** Shows a share failure on the info screen. */
internal fun showPosterShareMessage(shareMessage: MutableState<String>, message: String) {
    shareMessage.value = message
}

/**
 * Draws the template with the student, subject and coach lines (and the seal on diplomas) into a
 * PNG under the cache directory, ready for upload.
 */
internal suspend fun generatePosterFile(
    context: Context,
    template: PosterTemplate,
    studentName: String,
    kmName: String,
    profile: UserCenterProfile?,
): File = withContext(Dispatchers.IO) {
    // Fails fast with IllegalArgumentException before any bitmap work when the name is blank.
    require(studentName.isNotBlank()) { "学员姓名为空" }
    // decodeResource returns null for an undecodable resource, and that null becomes an
    // IllegalStateException here.
    val source = BitmapFactory.decodeResource(context.resources, template.imageRes) ?: error("海报模板加载失败")
    // The canvas is at least 600 by 800 px. A 500 by 900 source yields 600 by 900 and is stretched
    // to fill it below, so its aspect ratio can change.
    val output = Bitmap.createBitmap(source.width.coerceAtLeast(600), source.height.coerceAtLeast(800), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    // The white base is painted first, so any transparent areas of the template come out white in
    // the PNG.
    canvas.drawColor(android.graphics.Color.WHITE)
    canvas.drawBitmap(Bitmap.createScaledBitmap(source, output.width, output.height, true), 0f, 0f, null)
    val width = output.width.toFloat()
    val height = output.height.toFloat()
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(34, 34, 34)
        // Text scales with width: a 1000 px poster gets a 70 px title size and, below, a 45 px
        // body size.
        textSize = width * 0.07f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    // Copying titlePaint keeps the colour, centre alignment and anti-aliasing; only the size and
    // weight change.
    val bodyPaint = Paint(titlePaint).apply { textSize = width * 0.045f; typeface = Typeface.DEFAULT }
    // Baselines sit at fixed fractions of the height (42, 52, 60 and 78 percent) and are centred
    // horizontally; long names are neither wrapped nor shrunk.
    canvas.drawText(studentName, width / 2f, height * 0.42f, titlePaint)
    // A blank subject is skipped, leaving its band empty rather than moving the lines below it up.
    if (kmName.isNotBlank()) canvas.drawText(kmName, width / 2f, height * 0.52f, bodyPaint)
    canvas.drawText(template.title, width / 2f, height * 0.60f, bodyPaint)
    // A null profile or a blank nickname falls back to a default coach word.
    val coach = profile?.nickname.orEmpty().ifBlank { "教练" }
    // School and coach are joined by a space; a blank school name leaves only the coach.
    canvas.drawText(listOf(profile?.schoolName.orEmpty(), coach).filter { it.isNotBlank() }.joinToString(" "), width / 2f, height * 0.78f, bodyPaint)
    // Only diplomas get the seal, and if the seal fails to decode the poster is still produced
    // without it.
    if (template.type == "diploma") {
        BitmapFactory.decodeResource(context.resources, R.drawable.poster_seal)?.let { seal ->
            val size = (width * 0.22f).toInt()
            // The seal is a square 22 percent of the width, with its top-left corner at 62 percent
            // across and 70 percent down. On a 1000 by 1400 poster that is 220 px placed at (620,
            // 980).
            canvas.drawBitmap(Bitmap.createScaledBitmap(seal, size, size, true), width * 0.62f, height * 0.70f, null)
        }
    }
    val directory = File(context.cacheDir, "poster-create").apply { mkdirs() }
    // The millisecond timestamp gives each render its own file, so repeated attempts with the same
    // template do not overwrite each other.
    val file = File(directory, "poster-${template.id}-${System.currentTimeMillis()}.png")
    // use closes the stream even when check throws IllegalStateException on a failed compress.
    FileOutputStream(file).use { check(output.compress(Bitmap.CompressFormat.PNG, 100, it)) { "海报图片生成失败" } }
    // The pixels are already written, so the output buffer is released before the file is
    // returned.
    output.recycle()
    file
}

/**
 * Downloads the created poster image and opens the system share sheet with it and its title.
 */
internal suspend fun sharePoster(context: Context, info: PosterInfo) {
    // A blank path throws IllegalArgumentException before any loader is built.
    require(info.path.isNotBlank()) { "海报图片地址为空" }
    val file = withContext(Dispatchers.IO) {
        // A private loader is built for each share and shut down in the finally block, whether the
        // download succeeds or throws.
        val loader = ImageLoader.Builder(context).build()
        try {
            // Hardware bitmaps are turned off so the drawable is backed by a software bitmap that
            // can be converted and written.
            val request = ImageRequest.Builder(context).data(info.path).allowHardware(false).build()
            // Any non-success result, such as an error, fails the cast and throws
            // IllegalStateException.
            val bitmap = (loader.execute(request) as? SuccessResult)?.drawable?.toBitmap() ?: error("海报图片下载失败")
            val directory = File(context.cacheDir, "home-poster-share").apply { mkdirs() }
            // Only the letters and digits of the id are kept, so an id like a-1/b gives
            // poster-a1b.png. Sharing the same poster again overwrites that file.
            File(directory, "poster-${info.id.filter(Char::isLetterOrDigit)}.png").also { target ->
                FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } finally {
            loader.shutdown()
        }
    }
    // getUriForFile throws IllegalArgumentException unless a provider with this authority exists
    // and its paths cover this cache directory.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    startPosterShareChooser(
        context,
        Intent(Intent.ACTION_SEND).apply {
            // Sends the PNG as the stream, with the poster title as accompanying text.
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, info.title)
            // Without the read grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
    )
}
