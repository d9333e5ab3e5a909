/*
 * Pairs a stream's live flag with its list of parsed chat messages.
 */
package kr.co.velveza.broadcast.api

data class ChatHistoryResult(
    val streamLive: Boolean,
    val items: List<ChatMessageItem>,
)
