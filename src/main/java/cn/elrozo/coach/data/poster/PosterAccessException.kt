/*
 * Runtime error that carries valid order and invited coach counts alongside its message.
 */
package cn.elrozo.coach.data.poster

class PosterAccessException(
    val validOrderCount: Int,
    val validInvitedCoachCount: Int,
    override val message: String
) : RuntimeException(message)
