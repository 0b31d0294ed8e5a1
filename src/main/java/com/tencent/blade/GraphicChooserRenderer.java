/*
 * Probes the GL driver. When the surface is created, the extension string decides a
 * texture-compression type code, which is passed with the renderer name to
 * RenderCheck.launchGraphics; drawing only clears the screen.
 */
package com.tencent.blade;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GraphicChooserRenderer implements GLSurfaceView.Renderer
{
	RenderCheck _activity;
	final int _width;
	final int _height;
	
	public GraphicChooserRenderer(RenderCheck activity, int width, int height)
	{
		_activity = activity;
		_width = width;
		_height = height;
		}
	
	public void determineGraphicSupport(GL10 gl)
	{
		String extensions	= gl.glGetString(GL10.GL_EXTENSIONS);
		String renderer		= gl.glGetString(GL10.GL_RENDERER);
		
		UE3JavaApp.LogOut("extensions:"+extensions);
		
		// Matches are plain substring searches, so "AMD_compressed_ATC_texture" also finds the
		// "GL_"-prefixed name.
		boolean bSupportsPVRTC	= extensions.indexOf("GL_IMG_texture_compression_pvrtc")>=0;
		boolean bSupportsDXT	= extensions.indexOf("GL_EXT_texture_compression_s3tc")>=0;		
		boolean bSupportsATITC  = extensions.indexOf("GL_ATI_texture_compression_atitc")>=0;
		boolean bSupportsETC    = true;
		
		// the AMD extension name also means ATC support
		if ( !bSupportsATITC )
		{
			bSupportsATITC      = extensions.indexOf("AMD_compressed_ATC_texture")>=0;
		}
		
		// Priority is PVRTC (1), then ATITC (2), DXT (4), and finally ETC (3). Because ETC counts
		// as always supported, the result is never 0; a driver listing both PVRTC and s3tc gets 1.
		int nRendererType = 0;
		if (bSupportsPVRTC==true)
		{
		    UE3JavaApp.LogOut("bSupportsPVRTC");
			nRendererType = 1;
		}
		else if (bSupportsATITC==true)
		{
			UE3JavaApp.LogOut("bSupportsATITC");
			nRendererType = 2;
		}
		else if (bSupportsDXT==true)
		{
		    UE3JavaApp.LogOut("bSupportsDXT");
			nRendererType = 4;
		}
        else if (bSupportsETC==true)
        {
            UE3JavaApp.LogOut("bSupportsETC");
            nRendererType = 3;
        }

		UE3JavaApp.LogOut("OpenGL renderer: " + renderer + ". nRendererType: " +nRendererType);
		
		_activity.launchGraphics(nRendererType, renderer);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Runs on the GL thread and again whenever the GL context is recreated, so launchGraphics
		// can be called more than once and off the UI thread.
		determineGraphicSupport(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		gl.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
		
	}
	

}
