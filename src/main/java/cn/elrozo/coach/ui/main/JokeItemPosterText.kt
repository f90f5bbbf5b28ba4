package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.article.JokeItem

/**
 * Recruiting text for sharing: the joke itself, followed by the coach's phone when one is known.
 */
fun JokeItem.homePosterText(phone: String): String =
    listOfNotNull(msg.trim().takeIf { it.isNotBlank() }, phone.trim().takeIf { it.isNotBlank() }?.let { "咨询电话：$it" })
        .joinToString("\n")
