package com.lantara.android.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start (not a test: `mvn -q test -Dtest=RunApp`): the API stand-in on loopback, the launcher activity from the
 * manifest, its screen and its drawer printed top to bottom and saved as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * Runs once before run, so the URL property that server() sets is already in place when
     * startApp creates the activity.
     */
    @BeforeClass
    public static void startApi() {
        ApiTestSupport.server();
    }

    /** Starts the manifest's launcher activity as a launcher would, and lets the main looper settle. */
    @SuppressWarnings("unchecked")
    static Activity startApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this intent is null and the next line
        // throws NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs work posted to the main looper during startup, such as handler posts from onResume,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void run() throws Exception {
        Activity activity = startApp();
        View root = activity.getWindow().getDecorView();
        show(activity.getClass().getSimpleName(), root, "start.png");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening without animation puts the drawer fully open at once; the idle that follows lets
        // the resulting layout pass run.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the drawer list's text is printed, but show draws from getRootView, so the PNG is
        // the whole window with the drawer open.
        show("Drawer", activity.findViewById(R.id.dr_recycler_view_drawer_main), "start-drawer.png");
    }

    private static void show(String title, View view, String png) throws IOException {
        View root = view.getRootView();
        List<Object[]> lines = new ArrayList<>();
        collect(view, lines);
        // Sorts by top, then left, giving reading order: entries at (top 100, left 20), (100, 10)
        // and (50, 300) print as (50, 300), (100, 10), (100, 20).
        lines.sort(Comparator.comparingInt((Object[] a) -> (Integer) a[0]).thenComparingInt(a -> (Integer) a[1]));
        System.out.println("== " + title);
        for (Object[] line : lines) {
            System.out.println(line[2]);
        }
        // createBitmap throws IllegalArgumentException on a zero width or height, so the root must
        // already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file.getPath() + ")");
    }

    private static void collect(View view, List<Object[]> lines) {
        Rect rect = new Rect();
        // A view that is hidden itself or through an ancestor, or clipped entirely out of the
        // window, is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field falls back to its hint, so blank inputs still show what they ask for.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                // The rect is in window coordinates, so entries from different nesting levels sort
                // against each other correctly.
                lines.add(new Object[]{rect.top, rect.left, text.toString()});
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
