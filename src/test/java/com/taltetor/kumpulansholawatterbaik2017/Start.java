/*
 * Resolves the package's launcher activity and drives it to resumed under Robolectric with native
 * graphics, then calls Host.run before reading the screen. It walks the window's view tree,
 * printing the text of views inside lists, and draws the whole decor view into a bitmap saved as
 * PNG.
 */
package com.taltetor.kumpulansholawatterbaik2017;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the app from its launcher under Robolectric, with Host doing
 * the host's part, prints what the screen lists and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the launcher intent rather than a fixed class, and
        // asSubclass rejects a component that is not an Activity. With no launcher entry, launch
        // is null and the test fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume until it is visible, so the
        // views are laid out before the screen is read.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs only after the activity is up and before the view tree is printed or drawn.
        Host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, false);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // Prints the rows of the screen's lists.
    private static void print(View view, boolean inList) {
        // Text is printed only once a list ancestor was seen, so titles and labels outside lists
        // are skipped.
        if (inList && view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Once true the flag stays true for all descendants. RecyclerView is matched by simple
            // class name, so the test needs no RecyclerView dependency, but differently named
            // subclasses are not matched.
            boolean list = inList || view instanceof AbsListView || view.getClass().getSimpleName().equals("RecyclerView");
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), list);
        }
    }
}
