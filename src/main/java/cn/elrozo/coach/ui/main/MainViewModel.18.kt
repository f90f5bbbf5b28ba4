package cn.elrozo.coach.ui.main

private const val INVITE_REFRESH_INTERVAL_MS = 60_000L

internal fun isNewerVersion(current: String, candidate: String): Boolean {
    if (current.isBlank() || candidate.isBlank()) return false
    val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
    val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    val size = maxOf(currentParts.size, candidateParts.size)
    repeat(size) { index ->
        val currentPart = currentParts.getOrElse(index) { 0 }
        val candidatePart = candidateParts.getOrElse(index) { 0 }
        if (candidatePart != currentPart) return candidatePart > currentPart
    }
    return false
}
