/*
 * Turns a remote poster image into a PNG that a coach can save to the gallery, share through the
 * system chooser or preview from a cache file, optionally with a white panel added below that
 * holds the coach's details and QR code. Each entry point downloads on the IO dispatcher through
 * loadHomePosterBitmap, may compose through composePersonalizedPoster, writes the PNG, then
 * recycles the bitmap in a finally block so it is freed even when writing fails. Failures surface
 * as exceptions from require, check and error, carrying user-facing messages for callers to show.
 */
package cn.elrozo.coach.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * If the clipboard service is unavailable, the copy is skipped without an error.
 */
internal fun copyHomePosterText(context: Context, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("招生文案", text))
}

internal suspend fun saveHomePosterImage(context: Context, imageUrl: String, posterId: String) =
    withContext(Dispatchers.IO) {
        val bitmap = loadHomePosterBitmap(context, imageUrl)
        try {
            savePosterBitmap(context, bitmap, posterId)
        } finally {
            bitmap.recycle()
        }
    }

internal suspend fun savePersonalizedHomePosterImage(
    context: Context,
    imageUrl: String,
    posterId: String,
    qrCodeUrl: String,
    coachInfo: HomePosterCoachInfo,
) = withContext(Dispatchers.IO) {
    val bitmap = loadPersonalizedHomePosterBitmap(context, imageUrl, qrCodeUrl, coachInfo)
    try {
        savePosterBitmap(context, bitmap, posterId)
    } finally {
        bitmap.recycle()
    }
}

/**
 * The timestamp in the name gives each call a new file, unlike cachePosterBitmap, which reuses one
 * name per poster id; nothing here deletes old previews.
 */
internal suspend fun createPersonalizedHomePosterPreviewFile(
    context: Context,
    imageUrl: String,
    posterId: String,
    qrCodeUrl: String,
    coachInfo: HomePosterCoachInfo,
): File = withContext(Dispatchers.IO) {
    val bitmap = loadPersonalizedHomePosterBitmap(context, imageUrl, qrCodeUrl, coachInfo)
    try {
        val directory = File(context.cacheDir, "home-poster-preview").apply { mkdirs() }
        val file = File(directory, "coach-poster-${safePosterId(posterId)}-${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "海报大图生成失败" }
        }
        file
    } finally {
        bitmap.recycle()
    }
}

internal suspend fun shareHomePoster(
    context: Context,
    imageUrl: String,
    posterId: String,
    text: String,
) {
    // Only the file is carried out of the IO block; sharePosterFile switches to Main itself to
    // start the chooser.
    val file = withContext(Dispatchers.IO) {
        val bitmap = loadHomePosterBitmap(context, imageUrl)
        try {
            cachePosterBitmap(context, bitmap, posterId)
        } finally {
            bitmap.recycle()
        }
    }
    sharePosterFile(context, file, text)
}

internal suspend fun sharePersonalizedHomePoster(
    context: Context,
    imageUrl: String,
    posterId: String,
    text: String,
    qrCodeUrl: String,
    coachInfo: HomePosterCoachInfo,
) {
    val file = withContext(Dispatchers.IO) {
        val bitmap = loadPersonalizedHomePosterBitmap(context, imageUrl, qrCodeUrl, coachInfo)
        try {
            cachePosterBitmap(context, bitmap, posterId)
        } finally {
            bitmap.recycle()
        }
    }
    sharePosterFile(context, file, text)
}

/**
 * IS_PENDING keeps the new entry hidden until its bytes are written, and any failure deletes the
 * inserted row before rethrowing, so no empty or half-written image stays in the gallery.
 */
private fun savePosterBitmap(context: Context, bitmap: Bitmap, posterId: String) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "coach-poster-${safePosterId(posterId)}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Coach")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建海报图片")
    try {
        // A null stream from the resolver is turned into an error, which the catch below handles
        // like any other failure.
        resolver.openOutputStream(uri)?.use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "海报图片保存失败" }
        } ?: error("无法写入海报图片")
        // Publish the entry once the image data is fully written.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    } catch (error: Throwable) {
        resolver.delete(uri, null, null)
        throw error
    }
}

private fun cachePosterBitmap(context: Context, bitmap: Bitmap, posterId: String): File {
    val directory = File(context.cacheDir, "home-poster-share").apply { mkdirs() }
    // The name depends only on the poster id, so sharing the same poster again overwrites the
    // previous cached file.
    val file = File(directory, "coach-poster-${safePosterId(posterId)}.png")
    FileOutputStream(file).use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "海报图片缓存失败" }
    }
    return file
}

private suspend fun sharePosterFile(context: Context, file: File, text: String) {
    // FileProvider throws if no provider with this authority is registered or if the cache
    // directory is outside its configured paths.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    withContext(Dispatchers.Main) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "转发招生海报"))
    }
}

private suspend fun loadPersonalizedHomePosterBitmap(
    context: Context,
    imageUrl: String,
    qrCodeUrl: String,
    coachInfo: HomePosterCoachInfo,
): Bitmap {
    // Checked before any download, so a missing QR code allocates no bitmap.
    require(qrCodeUrl.isNotBlank()) { "教练二维码尚未生成，请稍后重试" }
    val source = loadHomePosterBitmap(context, imageUrl)
    // If the QR download fails, the already loaded poster is recycled before the error propagates.
    val qrCode = try {
        loadHomePosterBitmap(context, qrCodeUrl)
    } catch (error: Throwable) {
        source.recycle()
        throw error
    }
    // The composed bitmap is a new allocation, so both inputs are recycled whether composing
    // succeeds or not.
    try {
        return composePersonalizedPoster(source, qrCode, coachInfo)
    } finally {
        source.recycle()
        qrCode.recycle()
    }
}

private fun composePersonalizedPoster(
    source: Bitmap,
    qrCode: Bitmap,
    coachInfo: HomePosterCoachInfo,
): Bitmap {
    val posterWidth = source.width
    // The panel is 42% of the width with a floor of 420 px: a width of 1080 gives 454, while a
    // width of 800 gives 336, which is raised to 420.
    val panelHeight = (posterWidth * 0.42f).roundToInt().coerceAtLeast(420)
    val output = Bitmap.createBitmap(posterWidth, source.height + panelHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    // All sizes scale with width; at 1080 the padding is 48.6, the title 59.4, labels 38.88 and
    // the caption 29.16.
    val padding = posterWidth * 0.045f
    val titleSize = posterWidth * 0.055f
    val labelSize = posterWidth * 0.036f
    val captionSize = posterWidth * 0.027f
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(source, 0f, 0f, null)

    val separatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 138, 0) }
    canvas.drawRect(
        0f,
        source.height.toFloat(),
        posterWidth.toFloat(),
        source.height.toFloat() + posterWidth * 0.006f,
        separatorPaint,
    )

    // The QR fills the panel height minus padding and room for the caption, at least 16% of the
    // width: 454 − 97.2 − 46.66 ≈ 310 px at width 1080, placing qrLeft at about 721.
    val qrSize = (panelHeight - padding * 2f - captionSize * 1.6f)
        .coerceAtLeast(posterWidth * 0.16f)
    val qrLeft = posterWidth - padding - qrSize
    val qrTop = source.height + padding
    canvas.drawBitmap(
        qrCode,
        null,
        RectF(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize),
        Paint(Paint.ANTI_ALIAS_FLAG),
    )
    val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(102, 102, 102)
        textSize = captionSize
    }
    val caption = "长按识别二维码"
    // The caption is centred under the QR, with its baseline 1.25 caption sizes below the QR's
    // bottom edge.
    canvas.drawText(
        caption,
        qrLeft + (qrSize - captionPaint.measureText(caption)) / 2f,
        qrTop + qrSize + captionSize * 1.25f,
        captionPaint,
    )

    // Text runs from the left padding to just before the QR: at width 1080, textRight ≈ 689.7 and
    // textMaxWidth ≈ 641.
    val textRight = qrLeft - padding * 0.65f
    val textMaxWidth = textRight - padding
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(34, 34, 34)
        textSize = titleSize
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(68, 68, 68)
        textSize = labelSize
    }
    // y is a text baseline, so the title's top sits about one padding below the photo.
    var y = source.height + padding + titleSize
    drawEllipsizedText(canvas, coachInfo.nickname.ifBlank { "教练" }, padding, y, textMaxWidth, titlePaint)
    // Blank fields are dropped, so the lines that remain close up; each line moves the baseline
    // down 1.45 label sizes.
    listOfNotNull(
        coachInfo.phone.takeIf { it.isNotBlank() }?.let { "电话：$it" },
        coachInfo.schoolName.takeIf { it.isNotBlank() }?.let { "驾校：$it" },
        coachInfo.address.takeIf { it.isNotBlank() }?.let { "地址：$it" },
    ).forEach { line ->
        y += labelSize * 1.45f
        drawEllipsizedText(canvas, line, padding, y, textMaxWidth, bodyPaint)
    }
    return output
}

private fun drawEllipsizedText(
    canvas: Canvas,
    text: String,
    left: Float,
    y: Float,
    maxWidth: Float,
    paint: Paint,
) {
    if (paint.measureText(text) <= maxWidth) {
        canvas.drawText(text, left, y, paint)
        return
    }
    val ellipsis = "…"
    val available = maxWidth - paint.measureText(ellipsis)
    // breakText measures forward and returns how many leading characters fit within the space left
    // after the ellipsis.
    val end = paint.breakText(text, true, available, null)
    canvas.drawText(text.take(end) + ellipsis, left, y, paint)
}

private suspend fun loadHomePosterBitmap(context: Context, imageUrl: String): Bitmap {
    require(imageUrl.isNotBlank()) { "海报图片地址为空" }
    // A fresh loader is built and shut down on every call, so no Coil state is shared between
    // downloads.
    val loader = ImageLoader.Builder(context).build()
    try {
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .allowHardware(false)
            .build()
        // Any result other than success, such as an error result, is turned into an exception
        // here.
        val result = loader.execute(request) as? SuccessResult ?: error("海报图片下载失败")
        return result.drawable.toBitmap()
    } finally {
        loader.shutdown()
    }
}

/**
 * Only letters and digits are kept, so "ab-12/x" becomes "ab12x"; if nothing is left, the current
 * time in milliseconds is used instead.
 */
private fun safePosterId(posterId: String): String =
    posterId.filter(Char::isLetterOrDigit).ifBlank { System.currentTimeMillis().toString() }
