/*
 * Hosts the game's OpenGL ES 2.0 surface and hands each renderer callback (surface created,
 * resized, frame drawn) to static native functions, which run on the GL thread GLSurfaceView
 * starts.
 */
package com.lorvivel.jetsetscratchoffgold;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameworkView extends GLSurfaceView
{
	public FrameworkView(Context context)
	{
		super(context);

		// Must come before setRenderer, since GLSurfaceView refuses a client version change once a
		// renderer is set.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { SurfaceCreated(); }
			public void onSurfaceChanged(GL10 gl, int width, int height) { SurfaceChanged(width, height); }
			public void onDrawFrame(GL10 gl) { DrawFrame(); }
		});
	}

	// Functions implemented by the native backend

	public static native void	SurfaceCreated();
	public static native void	SurfaceChanged(int width, int height);
	public static native void	DrawFrame();
}
