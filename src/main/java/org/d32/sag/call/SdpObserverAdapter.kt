package org.d32.sag.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** 아무것도 하지 않는 SdpObserver 기본 구현 — 필요한 콜백만 재정의해 쓴다 */
internal open class SdpObserverAdapter : SdpObserver {
    /**
     * Every callback does nothing, so failures are ignored unless a subclass overrides them.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(message: String?) = Unit
    override fun onSetFailure(message: String?) = Unit
}
