package com.zenvera.streamkon

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** No-op defaults for SdpObserver callbacks, so each caller overrides only the
 *  hooks it needs and inherits the rest as no-ops. */
open class SdpAdapter : SdpObserver {
    /**
     * Errors are dropped silently unless a subclass overrides the failure hooks.
     */
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
