/*
 * Shows the 3D chart screen: inflates its layout, routes every GL call of the GLView through an
 * error-checking wrapper, installs a ChartRenderer and gives the view focus. An image button
 * displays the renderer's latest screen capture when tapped, and pause and resume are passed on to
 * the view.
 */
package com.ralrelin.graphgl;

import android.app.Activity;
import android.opengl.GLDebugHelper;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ralrelin.mathscriptlite.R;

import javax.microedition.khronos.opengles.GL;

public class ChartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart3d);

        mGLView = (GLView) findViewById(R.id.glview);
        mGLView.setGLWrapper(new GLView.GLWrapper() {
            @Override
            public GL wrap(GL gl) {
                // CONFIG_CHECK_GL_ERROR makes each wrapped call check glGetError and throw on an
                // error; the null writer turns off call logging.
                return GLDebugHelper.wrap(gl, GLDebugHelper.CONFIG_CHECK_GL_ERROR, null);
            }
        });

        final ChartRenderer renderer = new ChartRenderer(this);
        mGLView.setRenderer(renderer);
        mGLView.requestFocus();
        final ImageButton bb= (ImageButton) findViewById(R.id.glbitmapview);
        bb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null until the renderer has drawn a frame with a nonzero size, so an early tap
                // clears the button image.
                bb.setImageBitmap(renderer.msavedbtmap);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    private GLView mGLView;

    private final static boolean DEBUG_CHECK_GL_ERROR = true;
}
