package com.ralrelin.graphgl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ChartRenderer implements GLView.Renderer {
    boolean BitmapUpdated=false;

    public ChartRenderer(Context context) {
        mTriangle = new Triangle();
        mContext=context;
    }

    @Override
    public int[] getConfigSpec() {
        // We don't need a depth buffer
        int[] configSpec = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_NONE
        };
        return configSpec;
    }

    public void surfaceCreated(GL10 gl) {

        // Disable unused stuff:
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_FASTEST);

        gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        /*
         * Create our texture. This has to be done each time the
         * surface is created.
         */

        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);

        mTextureID = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S,
                GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T,
                GL11.GL_CLAMP_TO_EDGE);

        gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
                GL10.GL_TEXTURE_ENV_MODE,
                GL10.GL_REPLACE);

        // A new surface needs a new snapshot.
        BitmapUpdated=false;

    }

    public void drawFrame(GL10 gl) {
        gl.glDisable(GL10.GL_DITHER);

        // Overrides the GL_REPLACE set in surfaceCreated, so from the first frame on the texture
        // is modulated by the fragment colour.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV,
                GL10.GL_TEXTURE_ENV_MODE,
                GL10.GL_MODULATE);

        /*
         * Usually, the first thing one might want to do is to clear
         * the screen. The most efficient way of doing this is to use
         * glClear().
         */

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        /*
         * Now we're ready to draw some 3D objects
         */

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        GLU.gluLookAt(gl, 0, 0, -5, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
        // Likewise overrides the CLAMP_TO_EDGE wrap set in surfaceCreated.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_REPEAT);

        // One turn every 4 seconds: 4000 ms * 0.090 = 360 degrees, and 1000 ms gives 90 degrees.
        long time = SystemClock.uptimeMillis() % 4000L;
        float angle = 0.090f * time;

        // The axis is (angle, 0, 1), so its direction changes along with the angle. At 90 degrees
        // it points almost along x.
        gl.glRotatef(angle, angle, 0f, 1f);

        mTriangle.draw(gl);
        // Only one snapshot is taken per size. sizeChanged and surfaceCreated clear the flag, and
        // a zero width or height skips the capture.
        if(!BitmapUpdated){
            if(width>0){
                if(height>0){
                    synchronized(this){
                        savePixels(0,0, width, height, gl);
                        BitmapUpdated=true;
                    }

                }
            }

        }


    }
    int width,height;
    /**
     * Reads back the framebuffer, turns GL's RGBA bytes into Android ARGB ints, flips the rows and
     * stores the result in msavedbtmap.
     */
    public void savePixels(int x, int y, int w, int h, GL10 gl)
    {
        if(gl!=null){
            width=w;height=h;
            // The read covers rows 0 to y+h, so the buffer holds (y+h)*w ints. With y=0, w=4 and
            // h=3 that is 12.
            int b[]=new int[(y+h)*w];
            int bt[]=new int[w*h];
            IntBuffer ib = IntBuffer.wrap(b);
            ib.position(0);
            gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            for(int i=0; i<h; i++)
            {//remember, that OpenGL bitmap is incompatible with Android bitmap
                //and so, some correction need.
                for(int j=0; j<w; j++)
                {
                    int pix=b[i*w+j];
                    // On a little-endian device the RGBA bytes read back as 0xAABBGGRR, so red and
                    // blue are swapped. GL red 0xFF0000FF becomes 0xFFFF0000.
                    int pb=(pix>>16)&0xff;
                    int pr=(pix<<16)&0x00ff0000;
                    int pix1=(pix&0xff00ff00) | pr | pb;
                    // GL rows start at the bottom, so row i goes to row h-1-i. With h=3, row 0
                    // lands in row 2.
                    bt[(h-i-1)*w+j]=pix1;
                }
            }

            Bitmap sb=Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
            synchronized(this){
                msavedbtmap=sb;
            }

        }

    }
    Bitmap msavedbtmap = null;

    public void sizeChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);

        /*
         * Set our projection matrix. This doesn't have to be done
         * each time we draw, but usually a new projection needs to
         * be set when the viewport is resized.
         */

        width=w;height=h;
        // With 800x480 the ratio is about 1.667. The eye sits 5 units from the origin, so near 3
        // and far 7 keep depth -2..2 around the origin visible.
        float ratio = (float) w / h;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-ratio, ratio, -1, 1, 3, 7);
        // A new size needs a new snapshot.
        BitmapUpdated=false;
    }

    private Triangle mTriangle;
    private Context mContext;

    private int mTextureID;
}
