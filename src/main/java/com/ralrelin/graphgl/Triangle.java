/*
 * The constructor fills the three direct buffers once; each draw points GL at them and draws
 * indices 0, 1, 2 as one triangle, leaving 2D texturing enabled.
 */
package com.ralrelin.graphgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One textured triangle around the origin, drawn from its vertex, texture-coordinate and index
 * buffers with the texture that is bound.
 */
class Triangle {
    private final static int VERTS = 3;

    private FloatBuffer mFVertexBuffer;
    private FloatBuffer mTexBuffer;
    private ShortBuffer mIndexBuffer;

    public Triangle() {
        float[] coords = {-1, -1, 0, 1, -1, 0, 0, 1, 0};
        float[] texcoords = {0, 1, 1, 1, 0.5f, 0};
        // The sizes are four bytes per float and two per short, in native byte order, which is the
        // layout the GL pointer calls read.
        mFVertexBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFVertexBuffer.put(coords);
        mTexBuffer = ByteBuffer.allocateDirect(texcoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexBuffer.put(texcoords);
        mIndexBuffer = ByteBuffer.allocateDirect(VERTS * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndexBuffer.put(new short[] {0, 1, 2});
        // put moved each position to the end, and GL reads from the current position, so all three
        // are rewound.
        mFVertexBuffer.position(0);
        mTexBuffer.position(0);
        mIndexBuffer.position(0);
    }

    public void draw(GL10 gl) {
        gl.glFrontFace(GL10.GL_CCW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, VERTS, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }
}
