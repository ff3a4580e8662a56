/*
 * Renders MediaPlayer video with OpenGL ES 2.0. onSurfaceCreated builds the shader program and an
 * external texture, wraps the texture in a SurfaceTexture that becomes the player's output, then
 * prepares and starts playback. The SurfaceTexture's listener flags each new frame from its own
 * thread. onDrawFrame, on the GL thread, latches that frame under the same lock and draws one
 * full-view quad that samples the texture through its transform matrix. setMediaPlayer must be
 * called before the surface is created.
 */
package com.veldatro.plugins.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the player's frames over the whole view through an external texture. The player is
 * prepared and started once the surface exists.
 */
public class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass through unchanged. Texture coordinates go through uSTMatrix so the frame's
     * own crop and flip are applied.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES, and the extension line that enables it, are needed to sample a
     * SurfaceTexture's image.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * A strip of two triangles over the whole view: x, y, then texture u, v.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Direct and in native byte order, as glVertexAttribPointer requires of client-side arrays.
     */
    private final FloatBuffer quad;
    /**
     * Identity until the first frame supplies its own transform.
     */
    private final float[] stMatrix = new float[16];
    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    /**
     * Written by onFrameAvailable and read by onDrawFrame, both under the lock on this.
     */
    private boolean isFrameAvailable;
    private int program;
    private int textureId;

    public VideoRender(Context context) {
        // 16 floats at 4 bytes each gives 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Must be set before onSurfaceCreated, which calls setSurface on it.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = createProgram();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Linear filtering for both minification and magnification, since an external texture has
        // no mipmaps.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        surface.release();
        try {
            // prepare runs synchronously on the GL thread. If it or start throws, the error is
            // logged and no frames ever arrive.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(RGVideoPlayer.TAG, RGVideoPlayer.TAG + "Unable to start video: " + e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage must run on the thread that owns the GL context, so the listener only
        // sets a flag and the latch happens here. Several frames arriving between draws cost one
        // update, which moves to the newest image.
        synchronized (this) {
            if (isFrameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                isFrameAvailable = false;
            }
        }
        // Without a new frame, the previous image is drawn again.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        quad.position(0);
        // A stride of 16 bytes is one vertex of four floats. Positions start at float 0, and
        // texture coordinates start at float 2 after the position(2) call.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        // Four vertices as a strip make two triangles that cover the view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        isFrameAvailable = true;
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
