/*
 * Unlike the other tests, the EULA is not marked accepted here, so the screen on top after the run
 * may be a different one than the launched activity. That is why its class name is printed. The
 * same decor view is walked by print() and then drawn.
 */
package com.welmelio.android.ipwatts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmelio.android.utils.LabeledTextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (mvn -q test -Dtest=Start): a phone with the sensor manager installed opens the
 * launcher activity; the texts on the screen are printed and a picture of it is written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone().installSensorManager(10004);
		phone.launch();
		phone.run(5);
		Activity screen = phone.top();
		System.out.println("SCREEN " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size. A zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(picture));
		// The target folder must already exist, as it does after a Maven build; FileOutputStream
		// does not create it.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * A view that is not VISIBLE is skipped together with everything under it, because the return
	 * comes before the recursion. Output runs depth-first with each parent before its children. A
	 * LabeledTextView prints label 1, its text, then label 0. Other TextViews print only when
	 * their text is not empty.
	 */
	public static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof LabeledTextView) {
			LabeledTextView figure = (LabeledTextView) view;
			System.out.println("TEXT " + figure.getLableText(1) + " " + figure.getText() + " " + figure.getLableText(0));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("TEXT " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
