/*
 * Connects a video source to an encoder on the GPU. The constructor makes an EGL context and
 * window surface on the encoder's input Surface, plus an external texture fed by a SurfaceTexture
 * that is exposed as outputSurface. Arriving frames are handled on a HandlerThread. In queue mode
 * their timestamps go into pendingQueue and the caller later calls drawFrame. After setOverlay
 * turns rendering on, the listener draws each frame itself and blends the overlay bitmap on top
 * while it is enabled. drawFrame makes the context current, scales the frame to the output size,
 * stamps the presentation time, swaps and releases the context again. close tears everything down
 * once.
 */
package app.session

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * GPU 桥：视频源渲染进 [outputSurface]（SurfaceTexture），[drawFrame] 把最新一帧缩放画到编码器的
 * 输入 Surface 上，帧不离开 GPU。
 *
 * The EGL context is made current on whichever thread calls drawFrame and released again, so the
 * constructor, drawFrame and close may run on different threads, one at a time.
 */
class EglVideoSurface(
    encoderSurface: Surface,
    inputWidth: Int,
    inputHeight: Int,
    private val outputWidth: Int,
    private val outputHeight: Int,
    private val onFailure: ((Throwable) -> Unit)?,
) {
    /** 每到一帧放入该帧的时间戳（纳秒）；调用方取走后再 drawFrame。 */
    val pendingQueue = LinkedBlockingQueue<Long>()

    /** 视频源渲染进这里；close 之后为 null。 */
    var outputSurface: Surface? = null
        private set

    private val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: EGLContext
    private val eglSurface: EGLSurface
    private val thread = HandlerThread("EglVideoSurface").apply { start() }
    private val texture: Int
    private val program: Int
    private val surfaceTexture: SurfaceTexture
    /**
     * Reused for every frame; drawFrame fills it from the SurfaceTexture before drawing.
     */
    private val matrix = FloatArray(16)
    /**
     * A direct buffer in native byte order, because GL reads vertex data from native memory; 16
     * floats at 4 bytes each take 64 bytes.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(QUAD).apply { position(0) }
    /**
     * Set only by close; afterwards drawFrame fails at its first check.
     */
    private var closed = false

    /** 已取入过一帧，之后才能重画。 */
    @Volatile
    var frameAvailable = false
        /**
         * Becomes true only after a latched draw succeeds, so the posted redraws skip
         * render(false) until a real frame has been drawn once.
         */
        private set

    /** 要画出的尺寸；与上次画出的 [lastSize] 不同时，DispatchTask(10) 重画上一帧。 */
    val targetSize: Pair<Int, Int> get() = outputWidth to outputHeight

    @Volatile
    var lastSize: Pair<Int, Int>? = null
        private set

    /** 以当前时间重画：[latch] 为 true 时先取入最新一帧。 */
    fun render(latch: Boolean) = drawFrame(System.nanoTime(), latch)

    /** 画面线程的 Handler；叠加层的改动都投到这里。close 之后为 null。 */
    val renderHandler: Handler? get() = if (closed) null else Handler(thread.looper)

    /** 叠加层（按钮条）是否画出；改动经 [setOverlayVisible] 并重画。 */
    @Volatile
    var enabled = false

    /** 装了叠加层之后由本桥自己随来帧作画（地图全屏）；否则由调用方取 [pendingQueue] 作画（转码器）。 */
    @Volatile
    var rendering = false
        /**
         * While true, the frame listener draws each frame itself and nothing goes into
         * pendingQueue.
         */
        private set

    /**
     * The overlay fields are guarded by this object's monitor: setOverlay and drawOverlay are
     * synchronized, and updateSize writes the position under it.
     */
    private var overlay: Bitmap? = null
    private var overlayTexture = 0
    private var overlayUploaded: Bitmap? = null
    private var overlayProgram = 0
    private var overlayX = 0
    private var overlayY = 0
    private var onOverlayState: ((Boolean, Int, Int) -> Unit)? = null

    /** 装上叠加层：[bitmap] 的像素在返回前复制，位置 ([x], [y])，显示、移动时回报 [onState]。 */
    @Synchronized
    fun setOverlay(bitmap: Bitmap, x: Int, y: Int, onState: (visible: Boolean, x: Int, y: Int) -> Unit) {
        // Only the earlier private copy is recycled here, never a bitmap the caller passed in.
        overlay?.recycle()
        // A new copy is never the same object as overlayUploaded, so the next drawOverlay uploads
        // it again.
        overlay = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        overlayX = x
        overlayY = y
        onOverlayState = onState
        // From here on, frames are drawn as they arrive and are no longer queued for the caller.
        rendering = true
        // Reports the current visibility at once; it stays false until setOverlayVisible(true).
        onState(enabled, x, y)
        renderHandler?.post { if (frameAvailable) render(false) }
    }

    /** 显示或隐藏叠加层，并重画上一帧。 */
    fun setOverlayVisible(visible: Boolean) {
        synchronized(this) {
            // Nothing changes, and nothing is redrawn, when visibility is already as asked or
            // after close has cleared outputSurface. The callback below runs in both cases all the
            // same.
            if (outputSurface != null && enabled != visible) {
                enabled = visible
                if (rendering) renderHandler?.post { if (frameAvailable) render(false) }
            }
        }
        onOverlayState?.invoke(visible, overlayX, overlayY)
    }

    /** 把叠加层移到 ([x], [y]) 并重画。 */
    fun updateSize(x: Int, y: Int) {
        // Both coordinates are written under the lock, so drawOverlay never sees a new x together
        // with an old y.
        synchronized(this) {
            overlayX = x
            overlayY = y
        }
        onOverlayState?.invoke(enabled, x, y)
        // The redraw is posted even while the overlay is hidden; drawFrame then simply leaves it
        // out.
        renderHandler?.post { if (frameAvailable) render(false) }
    }

    init {
        // These track what has been created so far, so the catch block destroys only objects that
        // exist.
        var createdContext: EGLContext? = null
        var createdSurface: EGLSurface? = null
        try {
            val version = IntArray(2)
            // version receives the major number at index 0 and the minor number at index 1.
            check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // The encoder's input surface only accepts recordable configs.
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            // Asks for one matching config; a count of 0 fails construction with "no recordable
            // EGL config".
            check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                "no recordable EGL config"
            }
            val config = checkNotNull(configs[0])
            context = EGL14.eglCreateContext(
                display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            // Recorded before the check, so a later failure still lets the catch block destroy the
            // context.
            createdContext = context
            check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
            eglSurface = EGL14.eglCreateWindowSurface(display, config, encoderSurface, intArrayOf(EGL14.EGL_NONE), 0)
            createdSurface = eglSurface
            check(eglSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
            // The GL calls below need the context to be current on this thread.
            makeCurrent()
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            texture = textures[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            // Linear filtering does the scaling from the source size to the output size.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            program = buildProgram()
            surfaceTexture = SurfaceTexture(texture).apply {
                // Source buffers have the input size; the scaling to the output size happens in
                // drawFrame.
                setDefaultBufferSize(inputWidth, inputHeight)
                setOnFrameAvailableListener({
                    // Runs on the HandlerThread. In overlay mode a draw failure is swallowed here
                    // after drawFrame has reported it to onFailure; otherwise the timestamp is
                    // queued for the caller.
                    if (rendering) runCatching { drawFrame(it.timestamp, true) } else pendingQueue.offer(it.timestamp)
                }, Handler(thread.looper))
            }
            outputSurface = Surface(surfaceTexture)
            // The context is released so any thread can later make it current; an EGL context can
            // be current on only one thread at a time.
            releaseCurrent()
        } catch (error: Throwable) {
            // Releases whatever was created and stops the thread, then rethrows, so a failed
            // construction leaves no live EGL objects behind.
            releaseCurrent()
            createdSurface?.let { EGL14.eglDestroySurface(display, it) }
            createdContext?.let { EGL14.eglDestroyContext(display, it) }
            thread.quitSafely()
            throw error
        }
    }

    /**
     * 把一帧画到编码器输入并以 [presentationTimeNs] 提交。latch 为 true 时先取入最新到达的帧，
     * 为 false 时重画上一帧。
     */
    fun drawFrame(presentationTimeNs: Long, latch: Boolean) {
        try {
            // After close this throws, and the catch below reports it to onFailure before
            // rethrowing.
            check(!closed) { "EglVideoSurface closed" }
            makeCurrent()
            // Latches the newest buffer from the source; with latch false the texture still holds
            // the previous frame.
            if (latch) surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(matrix)
            // The quad fills this viewport, so a 1920x1080 source drawn at 1280x720 is scaled down
            // by the linear filtering.
            GLES20.glViewport(0, 0, outputWidth, outputHeight)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, matrix)
            // The overlay is drawn after the video so it lands on top.
            if (enabled) drawOverlay()
            // One check after all drawing: any GL error fails the whole frame before it is
            // submitted.
            val error = GLES20.glGetError()
            check(error == GLES20.GL_NO_ERROR) { "GL error 0x${Integer.toHexString(error)}" }
            // Stamps the frame with the time the encoder will use for it.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeNs)
            check(EGL14.eglSwapBuffers(display, eglSurface)) { "eglSwapBuffers failed" }
            // Set only after a latched frame has been swapped successfully.
            if (latch) frameAvailable = true
            lastSize = targetSize
            // Released on success as in the catch block, so the next caller, on any thread, can
            // take the context.
            releaseCurrent()
        } catch (error: Throwable) {
            releaseCurrent()
            onFailure?.invoke(error)
            throw error
        }
    }

    /** 把叠加层按像素位置混合画在画面之上（首次画时上传纹理）。 */
    @Synchronized
    private fun drawOverlay() {
        val bitmap = overlay ?: return
        // The texture and program are created lazily, on the thread that holds the context during
        // the first draw with an overlay.
        if (overlayTexture == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            overlayTexture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            overlayProgram = buildProgram(OVERLAY_SHADER)
        }
        // Compared by reference, so each copy from setOverlay is uploaded only once.
        if (overlayUploaded !== bitmap) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            overlayUploaded = bitmap
        }
        // GL 的原点在左下：叠加层的 y 从下往上数。
        GLES20.glViewport(overlayX, outputHeight - overlayY - bitmap.height, bitmap.width, bitmap.height)
        GLES20.glEnable(GLES20.GL_BLEND)
        // ONE and ONE_MINUS_SRC_ALPHA treat the source colour as already multiplied by its alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // 位图第一行在上：纹理坐标的 t 翻转。
        drawQuad(overlayProgram, GLES20.GL_TEXTURE_2D, overlayTexture, FLIP)
        // Blending is turned off again so the next video frame is drawn opaque.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /** 用 [program] 把纹理 [id]（[target]）画满当前视口，纹理坐标经 [texMatrix] 变换。 */
    private fun drawQuad(program: Int, target: Int, id: Int, texMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        GLES20.glBindTexture(target, id)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coord = GLES20.glGetAttribLocation(program, "aCoord")
        // Each vertex is x, y, s, t.
        quad.position(0)
        // The stride is 16 bytes, which is four floats per vertex: positions start at float 0 and
        // texture coordinates at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(coord)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, texMatrix, 0)
        // Four vertices in a strip form two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** 释放 Surface、纹理与 EGL 资源；重复调用无效果。 */
    fun close() {
        // The flag makes every call after the first a no-op.
        if (closed) return
        closed = true
        // Cleared first so frame callbacks stop drawing through this object.
        rendering = false
        overlay?.recycle()
        overlay = null
        outputSurface?.release()
        outputSurface = null
        surfaceTexture.release()
        // A failure here only skips the GL deletions; the EGL surface, the context and the thread
        // are still torn down below.
        runCatching {
            makeCurrent()
            GLES20.glDeleteProgram(program)
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            if (overlayTexture != 0) {
                GLES20.glDeleteProgram(overlayProgram)
                GLES20.glDeleteTextures(1, intArrayOf(overlayTexture), 0)
            }
            releaseCurrent()
        }
        EGL14.eglDestroySurface(display, eglSurface)
        EGL14.eglDestroyContext(display, context)
        thread.quitSafely()
    }

    private fun makeCurrent() {
        // Throws when the context cannot be made current, which callers catch as a failed draw.
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "eglMakeCurrent failed" }
    }

    private fun releaseCurrent() {
        // The result is ignored, so this can run on error paths without throwing again.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    }

    /**
     * The default fragment shader samples the external video texture; drawOverlay passes
     * OVERLAY_SHADER instead.
     */
    private fun buildProgram(fragment: String = FRAGMENT_SHADER): Int {
        fun shader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, source)
            GLES20.glCompileShader(it)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(it, GLES20.GL_COMPILE_STATUS, ok, 0)
            // A compile failure throws with the shader's info log.
            check(ok[0] != 0) { "shader: ${GLES20.glGetShaderInfoLog(it)}" }
        }
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(program)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0)
        check(ok[0] != 0) { "program: ${GLES20.glGetProgramInfoLog(program)}" }
        return program
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142

        /** Full-screen triangle strip: x, y, s, t per vertex. */
        val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )

        /** 翻转 t 的纹理矩阵：t' = 1 - t。 */
        val FLIP = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)

        /**
         * Samples an ordinary 2D texture, for the uploaded overlay bitmap.
         */
        const val OVERLAY_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            varying vec2 vCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vCoord);
            }
        """

        /**
         * Shared by both programs: aCoord is transformed by uMatrix, which is the SurfaceTexture
         * matrix for video and FLIP for the overlay.
         */
        const val VERTEX_SHADER = """
            uniform mat4 uMatrix;
            attribute vec4 aPosition;
            attribute vec4 aCoord;
            varying vec2 vCoord;
            void main() {
                gl_Position = aPosition;
                vCoord = (uMatrix * aCoord).xy;
            }
        """

        /**
         * samplerExternalOES needs this extension to read the SurfaceTexture's texture.
         */
        const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vCoord);
            }
        """
    }
}
