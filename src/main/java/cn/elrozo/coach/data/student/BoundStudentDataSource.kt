/*
 * Suspending source of bound students; BoundStudentRepository implements it over the network API.
 */
package cn.elrozo.coach.data.student

/**
 * 绑定学员列表数据契约。
 */
interface BoundStudentDataSource {
    suspend fun load(): List<BoundStudent>
}
