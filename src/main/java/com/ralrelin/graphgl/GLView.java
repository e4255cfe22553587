/*
 * Each of the surface callbacks and onPause/onResume sets a flag under the view's lock and then
 * calls updateThread, which starts or joins the drawing thread as those flags change. The thread
 * owns the whole EGL lifetime. It sets up the display, context and window surface, and calls
 * Renderer.surfaceCreated once. It then repeats sizeChanged when needed, drawFrame and a buffer
 * swap until asked to stop, and tears EGL down before it ends. The size and the stop request cross
 * threads through the volatile fields mSize and mDone.
 */
package com.ralrelin.graphgl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A surface that a Renderer draws on from a thread of its own, frame after frame, while the surface
 * exists and the view is not paused.
 */
public class GLView extends SurfaceView implements SurfaceHolder.Callback {

    public interface GLWrapper {
        GL wrap(GL gl);
    }

    public interface Renderer {
        int[] getConfigSpec();

        void surfaceCreated(GL10 gl);

        void sizeChanged(GL10 gl, int w, int h);

        void drawFrame(GL10 gl);
    }

    private GLWrapper mGLWrapper;
    private Renderer mRenderer;
    private GLThread mGLThread;
    private boolean mHasSurface;
    private boolean mPaused;
    private volatile int[] mSize = {0, 0};

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setGLWrapper(GLWrapper glWrapper) {
        mGLWrapper = glWrapper;
    }

    /**
     * Only stored here, so a renderer set after the surface exists takes effect at the next pause,
     * resume or surface callback.
     */
    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public synchronized void onPause() {
        mPaused = true;
        updateThread();
    }

    public synchronized void onResume() {
        mPaused = false;
        updateThread();
    }

    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        updateThread();
    }

    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        updateThread();
    }

    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A new array replaces the old one rather than being written into, so the thread always
        // reads a width and height from the same call.
        mSize = new int[] {w, h};
    }

    /** Read by the drawing thread without the view's lock, which the UI thread holds while it joins. */
    int[] getSize() {
        return mSize;
    }

    /** Runs a drawing thread exactly while the surface exists and the view is not paused. */
    private void updateThread() {
        boolean run = mHasSurface && !mPaused && mRenderer != null;
        if (run && mGLThread == null) {
            mGLThread = new GLThread();
            mGLThread.start();
        } else if (!run && mGLThread != null) {
            // The thread checks this flag once per pass, so it finishes its current frame first.
            // The join then waits for its EGL teardown, so surfaceDestroyed returns only after the
            // surface is released.
            mGLThread.mDone = true;
            try {
                mGLThread.join();
            } catch (InterruptedException e) {
                // The reference is cleared below all the same, so a later updateThread starts a
                // fresh thread.
                Thread.currentThread().interrupt();
            }
            mGLThread = null;
        }
    }

    private class GLThread extends Thread {
        volatile boolean mDone = false;

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            EGLConfig[] configs = new EGLConfig[1];
            // At most one matching config is asked for; configs[0] serves both the context and the
            // window surface.
            egl.eglChooseConfig(display, mRenderer.getConfigSpec(), configs, 1, new int[1]);
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
            EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], getHolder(), null);
            egl.eglMakeCurrent(display, surface, surface, context);
            GL gl = context.getGL();
            if (mGLWrapper != null) gl = mGLWrapper.wrap(gl);
            mRenderer.surfaceCreated((GL10) gl);
            // -1 matches no real size, so the first pass always calls sizeChanged, even with the
            // {0, 0} held before surfaceChanged.
            int w = -1, h = -1;
            while (!mDone) {
                int[] size = getSize();
                if (size[0] != w || size[1] != h) {
                    w = size[0];
                    h = size[1];
                    mRenderer.sizeChanged((GL10) gl, w, h);
                }
                mRenderer.drawFrame((GL10) gl);
                egl.eglSwapBuffers(display, surface);
            }
            // Unbinding comes first so the surface and context can be destroyed before the display
            // is terminated.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
