/*
 * Runs the shared ApiClient against the stub server in blocking calls. Orientation updates need a
 * session, and a stored update shows in the next channel bundle. Chat history for a stream comes
 * back from the server data, in order.
 */
package kr.co.velveza.broadcast.api

import kotlinx.coroutines.runBlocking
import kr.co.velveza.broadcast.Support
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun orientationIsStoredAndChatHistoryComesFromTheData() = runBlocking {
        Support.server()
        val api = ApiClient.getInstance(RuntimeEnvironment.getApplication())
        // The client is a singleton that may still hold another test's session, so it is logged
        // out first.
        api.logout()
        assertEquals(ApiResult.Error("로그인이 필요합니다."), api.updateOrientation("VZ1001", "landscape"))
        assertTrue(api.login("velveza01", "live1234") is ApiResult.Success)
        assertEquals(ApiResult.Success(Unit), api.updateOrientation("VZ1001", "landscape"))
        assertEquals("landscape", (api.fetchChannelBundle() as ApiResult.Success).data.channel!!.orientation)
        assertEquals(ApiResult.Success(Unit), api.updateOrientation("VZ1001", "portrait"))

        val chat = (api.fetchChatHistory("VZ1001", "ls-VZ1001-0001") as ApiResult.Success).data
        assertTrue(chat.streamLive)
        assertEquals(
            listOf("민지 입장", "안녕하세요! 오늘 특가 언제까지예요?", "오늘 방송 끝날 때까지입니다 :)", "Is there a discount?\n→ 할인이 있나요?"),
            chat.items.map { it.content },
        )
        // Only the first item, the entry notice, is a system message.
        assertEquals(listOf(true, false, false, false), chat.items.map { it.isSystem })
    }
}
