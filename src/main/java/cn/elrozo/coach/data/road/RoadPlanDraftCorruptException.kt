/*
 * IO failure raised when a stored draft fails to parse or validate.
 */
package cn.elrozo.coach.data.road

import java.io.IOException

class RoadPlanDraftCorruptException(
    val draftId: Long,
    cause: Throwable,
) : IOException("本地草稿 $draftId 已损坏，请保留文件并人工处理", cause)
