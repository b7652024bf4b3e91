package com.almevio.sva201;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import standin.CameraServer;
import standin.SatServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (README: "Start"): the stand-in servers come up, the manifest's
 * launcher activity is launched through its MAIN/LAUNCHER intent, the screen is saved as target/screen.png
 * and its texts are printed. Not a test: surefire's default includes leave it out; run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The same port as the SAT server started below.
		System.setProperty("sat.server", "127.0.0.1:80");
		// The camera server is started against the SAT server it returns.
		CameraServer.start(SatServer.start(80));
		Activity activity = AppRun.launch();
		// Pending main-looper work runs first, so the screen is complete before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// Nothing lays the window out here, so it is measured and laid out at 480x800 by hand, the
		// size of the bitmap.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activity.getClass().getName() + " saved to " + png.getAbsolutePath());
		printTexts(decor);
	}

	private static void printTexts(View view)
	{
		// A hidden view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// An empty field prints its hint. With no hint, "" + null prints "null".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
