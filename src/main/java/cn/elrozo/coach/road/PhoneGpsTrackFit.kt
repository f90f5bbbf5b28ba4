package cn.elrozo.coach.road

data class PhoneGpsTrackFit(
    val rotateQuarterTurn: Boolean,
    val displayMinX: Float,
    val displayMinY: Float,
    val fitScale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val viewportHeight: Float,
) {
    // Optionally rotates the point a quarter turn, then scales it into the viewport with Y pointing down.
    fun project(point: PhoneGpsDisplayPoint): PhoneGpsDisplayPoint {
        // Rotating maps (x, y) to (y, -x), a clockwise quarter turn with Y up. For example, (1, 0)
        // becomes (0, -1).
        val screenLikeX = if (rotateQuarterTurn) point.y else point.x
        val screenLikeY = if (rotateQuarterTurn) -point.x else point.y
        // Y is subtracted from viewportHeight, so a point at displayMinY sits offsetY above the
        // bottom edge.
        return PhoneGpsDisplayPoint(
            x = offsetX + (screenLikeX - displayMinX) * fitScale,
            y = viewportHeight - offsetY - (screenLikeY - displayMinY) * fitScale,
        )
    }
}
