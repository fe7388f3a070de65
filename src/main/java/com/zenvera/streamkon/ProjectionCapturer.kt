/*
 * Feeds the device screen into a WebRTC video pipeline as a screencast capturer. initialize must
 * run first, because it stores the texture helper and the observer that the other methods use.
 * startCapture mirrors the screen onto a virtual display that draws into the helper's texture, and
 * each frame reaches onFrame and is passed to the observer. stopCapture undoes this on the
 * helper's thread.
 */
package com.zenvera.streamkon

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.ThreadUtils
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Captures the screen via MediaProjection straight into the WebRTC video
 * pipeline.
 */
class ProjectionCapturer(
    private val projection: MediaProjection,
    private val dpi: Int,
) : VideoCapturer, VideoSink {
    /**
     * Set only in initialize, so startCapture or stopCapture before it throws an
     * uninitialized-property error.
     */
    private lateinit var helper: SurfaceTextureHelper
    private lateinit var observer: CapturerObserver
    private var display: VirtualDisplay? = null

    override fun initialize(h: SurfaceTextureHelper, ctx: Context, obs: CapturerObserver) {
        helper = h
        observer = obs
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        helper.setTextureSize(width, height)
        val surface = Surface(helper.surfaceTexture)
        // The surface wraps the helper's texture at width by height, so each mirrored screen frame
        // arrives as a texture frame.
        display = projection.createVirtualDisplay(
            "streamkon",
            width,
            height,
            dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            null,
        )
        observer.onCapturerStarted(true)
        // Registers this object as the helper's sink, so frames start flowing to onFrame.
        helper.startListening(this)
    }

    override fun onFrame(frame: VideoFrame) = observer.onFrameCaptured(frame)

    override fun stopCapture() {
        // Runs on the helper's handler thread and blocks until done, so teardown happens on the
        // thread that delivers frames.
        ThreadUtils.invokeAtFrontUninterruptibly(helper.handler) {
            helper.stopListening()
            display?.release()
            display = null
            observer.onCapturerStopped()
        }
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}
    override fun dispose() {}
    override fun isScreencast() = true
}
