package com.ixlelix.lagumansyursoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the launcher would: prints the titles that its list shows
 * and writes a screenshot of the screen to target/start.png. Run it with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// AppHost comes first so that the app's services are bound before the screen starts.
		AppHost host = new AppHost();
		Audio500604 activity = Robolectric.buildActivity(Audio500604.class).setup().get();
		host.run();

		ListAdapter list = activity.getListAdapter();
		// Nothing is printed when the screen has no adapter.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			System.out.println(list.getItem(i));
		}

		View screen = activity.getWindow().getDecorView();
		// Under the NATIVE graphics mode, drawing produces real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
