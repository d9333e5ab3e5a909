/*
 * Mirrors the five IVS BroadcastSession states one to one, so screen code such as the activity's
 * state log can use them without IVS types.
 */
package kr.co.velveza.broadcast.broadcast

import com.amazonaws.ivs.broadcast.BroadcastSession

/** IVS 세션 상태를 화면 쪽에 IVS 타입 없이 넘기기 위한 값. */
enum class BroadcastSessionState {
  INVALID,
  DISCONNECTED,
  CONNECTING,
  CONNECTED,
  ERROR;

  companion object {
    fun from(state: BroadcastSession.State): BroadcastSessionState = when (state) {
      BroadcastSession.State.INVALID -> INVALID
      BroadcastSession.State.DISCONNECTED -> DISCONNECTED
      BroadcastSession.State.CONNECTING -> CONNECTING
      BroadcastSession.State.CONNECTED -> CONNECTED
      BroadcastSession.State.ERROR -> ERROR
    }
  }
}
