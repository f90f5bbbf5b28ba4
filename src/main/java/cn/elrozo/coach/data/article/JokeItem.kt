/*
 * Joke entry built by ArticleRepository, with empty strings for absent fields.
 */
package cn.elrozo.coach.data.article

data class JokeItem(
    val id: String,
    val msg: String,
    val logo: String
)
