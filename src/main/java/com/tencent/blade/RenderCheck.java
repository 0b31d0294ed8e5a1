package com.tencent.blade;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;

/**
 * Launcher: probes the GL extensions through GraphicChooserRenderer, then starts UE3JavaApp with
 * the texture type it picked.
 */
public class RenderCheck extends Activity
{
	GraphicChooserRenderer m_Renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		m_Renderer = new GraphicChooserRenderer(this, display.getWidth(), display.getHeight());

		GLSurfaceView view = new GLSurfaceView(this);
		view.setRenderer(m_Renderer);
		setContentView(view);
	}

	/** Called on the GL thread once the renderer type is known */
	public void launchGraphics(final int nRendererType, final String renderer)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				UE3JavaApp.LogOut("launchGraphics nRendererType:" + nRendererType + " renderer:" + renderer);
				Intent i = new Intent(RenderCheck.this, UE3JavaApp.class);
				i.putExtra("RendererType", nRendererType);
				i.putExtra("Renderer", renderer);
				startActivity(i);
				finish();
			}
		});
	}
}
