/*
 * Converts one chat JSON record into a display-ready message. fromJson reads the raw fields and
 * passes the content through formatChatContent. That function checks a fixed order of markers to
 * decide whether the line is a system notice. Plain user text goes to formatGlobalBilingual, which
 * may append a translated line.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject
import java.net.URLDecoder
import java.util.Locale

data class ChatMessageItem(
    val key: String,
    val displayName: String,
    val role: String,
    val content: String,
    val isSystem: Boolean,
) {
    companion object {
        fun fromJson(json: JSONObject): ChatMessageItem {
            val idx = json.optInt("idx", 0)
            val sentAt = json.optString("sent_at", "")
            val rawContent = json.optString("content", "")
            val displayName = json.optString("display_name", "")
            // The role is lowercased with Locale.ROOT, so "System" still matches the role check in
            // formatChatContent.
            val role = json.optString("role", "guest").lowercase(Locale.ROOT)
            val (content, isSystem) = formatChatContent(rawContent, displayName, role)
            // For idx 7 the key is "idx:7". When idx is 0 or missing, the key is built from the
            // send time and raw text, so two such records with the same time and text get the same
            // key.
            val key = if (idx > 0) "idx:$idx" else "t:$sentAt:$rawContent"
            return ChatMessageItem(
                key = key,
                displayName = displayName,
                role = role,
                content = content,
                isSystem = isSystem,
            )
        }

        private fun formatChatContent(
            raw: String,
            displayName: String,
            role: String,
        ): Pair<String, Boolean> {
            // The first matching rule wins. The prefixed join form must be tested before the
            // generic __BC_SYS__: rule, or it would show as raw "join:…" text.
            if (raw.startsWith("__BC_SYS__:join:")) {
                return decodeJoinNick(raw.removePrefix("__BC_SYS__:join:"), displayName) to true
            }
            if (raw.startsWith("join:")) {
                return decodeJoinNick(raw.removePrefix("join:"), displayName) to true
            }
            if (raw.endsWith(" 입장")) return raw to true
            if (raw.startsWith("__BC_SYS__:")) return raw.removePrefix("__BC_SYS__:") to true
            if (raw.startsWith("__BC_EV__:")) return raw.removePrefix("__BC_EV__:") to true
            if (role == "system") return raw to true
            // Only lines that match no system rule are treated as user messages and given
            // translation formatting.
            return formatGlobalBilingual(raw) to false
        }

        /**
         * __BC_TR__:ko:… 줄을 분리해 원문 아래에 "→ 번역" 줄을 붙여 표시합니다.
         */
        private fun formatGlobalBilingual(raw: String): String {
            // Text without the marker is returned as is, without trimming.
            if (!raw.contains("__BC_TR__:")) return raw
            var translated: String? = null
            val original = ArrayList<String>()
            for (line in raw.split('\n')) {
                when {
                    // If several ko lines are non-empty, the last one wins. Marker lines for other
                    // languages are dropped.
                    line.startsWith("__BC_TR__:ko:") ->
                        line.removePrefix("__BC_TR__:ko:").trim().takeIf { it.isNotEmpty() }?.let { translated = it }
                    line.startsWith("__BC_TR__:") -> Unit
                    else -> original.add(line)
                }
            }
            val orig = original.joinToString("\n").trim()
            val tr = translated?.trim().orEmpty()
            // For example, "hi\n__BC_TR__:ko:X" becomes "hi\n→ X". An empty translation, or one
            // identical to the original, leaves only the original.
            if (tr.isEmpty() || tr == orig) return orig
            if (looksLikeAssistantNoise(tr)) return orig
            // A message made only of a translation line shows that translation alone.
            if (orig.isEmpty()) return tr
            return "$orig\n→ $tr"
        }

        private fun looksLikeAssistantNoise(ko: String): Boolean {
            val k = ko.lowercase(Locale.ROOT)
            val noise = listOf(
                "죄송하지만",
                "이해할 수 없",
                "요청하신 내용",
                "다른 질문",
                "도와드릴",
                "i'm sorry",
                "i cannot",
                "i can't",
                "as an ai",
                "cannot understand",
            )
            // This is a case-insensitive substring match, so one matching phrase anywhere rejects
            // the whole translation.
            return noise.any { k.contains(it.lowercase(Locale.ROOT)) }
        }

        private fun decodeJoinNick(encoded: String, fallback: String): String {
            // A decode failure falls back to the trimmed raw text. A blank result falls back to
            // the display name, then to a fixed guest label; for example "a+b" decodes to "a b".
            val nick = try {
                URLDecoder.decode(encoded, "UTF-8").trim()
            } catch (e: Exception) {
                encoded.trim()
            }.ifBlank { fallback.trim() }.ifBlank { "게스트" }
            return "$nick 입장"
        }
    }
}
