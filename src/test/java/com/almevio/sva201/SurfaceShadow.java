package com.almevio.sva201;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host gives a SurfaceView a surface as Android does (registered in robolectric.properties). Robolectric's
 * SurfaceView has none: its holder never tells its callbacks of a surface, and lockCanvas() always gives null, so
 * nothing can be drawn on it. Here, as on Android, the holder's callbacks hear the surface created and changed
 * at the first traversal of the window the view is attached to, and lockCanvas() gives a canvas on the surface's buffer (the holder's
 * fixed size, else the view's size) while the view is shown, null while it is not (Android destroys the surface of
 * a view that is not shown). unlockCanvasAndPost() posts the buffer as the surface's frame.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView
{
	@RealObject
	private SurfaceView view;
	/**
	 * One holder per view, so the callbacks added through getHolder() are the ones told of the
	 * surface.
	 */
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow()
	{
		// as on Android, the surface comes with the window's first traversal, laid out, before it draws
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				// Removed first, so the surface is created only at the first traversal and not at
				// every later draw.
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				// Copied so a callback may add or remove callbacks while they are being told.
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
					callback.surfaceCreated(holder);
				// The size is known by pre-draw: the fixed size, or else the laid-out view's.
				holder.emitSurfaceChanged(holder.getRequestedFormat(), holder.width(), holder.height());
				return true;
			}
		});
	}

	/** The frame last posted to the surface, or null. */
	public synchronized Bitmap frame()
	{
		return holder.frame;
	}

	private class Holder extends FakeSurfaceHolder
	{
		private int fixedWidth, fixedHeight;
		private Bitmap buffer, frame;

		int width()
		{
			// A fixed size of 0 or less, e.g. setFixedSize(0, 0), falls back to the view's size.
			return fixedWidth > 0 ? fixedWidth : view.getWidth();
		}

		int height()
		{
			return fixedHeight > 0 ? fixedHeight : view.getHeight();
		}

		@Override
		public void setFixedSize(int width, int height)
		{
			fixedWidth = width;
			fixedHeight = height;
		}

		@Override
		public Canvas lockCanvas()
		{
			// Same lock as frame(), so a test thread never reads a frame while it is being set.
			synchronized (SurfaceShadow.this)
			{
				// No canvas while hidden or of no size, as a surface Android has destroyed gives
				// none.
				if (!view.isShown() || width() <= 0 || height() <= 0)
					return null;
				// The buffer is kept between frames and is made anew only when the size changes.
				if (buffer == null || buffer.getWidth() != width() || buffer.getHeight() != height())
					buffer = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
				return new Canvas(buffer);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			synchronized (SurfaceShadow.this)
			{
				// A copy, so drawing the next frame into the buffer leaves the posted frame as it
				// was.
				frame = buffer.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
	}
}
