/*
 * Resolves the manifest's first launcher activity through the package manager, builds it against
 * the stub storage server, and idles the main looper. It then walks the view tree printing visible
 * texts with their hints, lays the screen out at 480 by 800, draws it into a bitmap, and writes
 * that bitmap as a PNG.
 */
package ba.makrosoft.mega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubStorageServer;

/**
 * The start: runs the storage stand-in with an account (start.email, start.password), points the
 * app's api.url at it and launches the manifest's launcher activity under Robolectric, printing the
 * texts on screen and saving target/screen.png. Not a test: the README's test command skips it.
 */
@RunWith(MegaTestRunner.class)
public class StartApp {

	/**
	 * Native graphics mode makes the draw produce real pixels in the bitmap.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		// Either value can be overridden with a system property of that name.
		String email = System.getProperty("start.email", "user@example.com");
		String password = System.getProperty("start.password", "secret pass");
		StubStorageServer server = StubStorageServer.start(0, email, password);
		System.setProperty("api.url", server.getUrl());
		System.out.println("Storage stand-in at " + server.getUrl() + ", account " + email + " / " + password);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first resolved launcher; the call throws if the manifest declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// asSubclass throws a ClassCastException if the resolved class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		// Idling lets posted work finish before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.activityInfo.name + ":");
		printTexts(root);
		// The window is measured and laid out by hand at the bitmap's size, so the drawing covers
		// exactly 480 by 800 pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must already exist
		// there.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/screen.png");
		server.stop();
	}

	/**
	 * Walks the tree depth first, printing a TextView before its children. Only each view's own
	 * visibility is checked, so the children of a hidden group are still printed if they are
	 * visible themselves.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			String hint = text.getHint() != null ? " (" + text.getHint() + ")" : "";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
