/*
 * Builds MainActivity under Robolectric with native graphics and polls the paused main looper
 * until the first sync has filled the article list and every row picture has its image. It then
 * draws the window's decor view twice into one bitmap and saves it as a PNG; both waits go through
 * TestUtil.waitFor.
 */
package com.zambia.news.latest;

import static com.zambia.news.latest.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileOutputStream;
import java.time.Duration;

import app.feed.ui.FeedArticleListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** The start command: MainActivity on Robolectric against the stub server, screenshot after the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, so requests made during setup() already find the
        // server listening.
        StubServer.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The first sync has finished once its items are listed (its broadcast reloads the list).
        FeedArticleListFragment list = (FeedArticleListFragment) TestUtil.content(activity);
        // The null check guards getItemCount(), since the fragment's adapter field can still be
        // null when polling starts.
        waitFor(() -> appContext.getSyncTaskCount() == 0 && list.adapter != null && list.adapter.getItemCount() > 1);
        View root = activity.getWindow().getDecorView();
        // Row pictures arrive from Fresco's threads a little later; their fade-in starts at the first draw
        // and needs the paused clock moved on before the second.
        waitFor(() -> picturesLoaded(root));
        // Sized from the laid-out decor view: the qualifiers give 411 by 891 dp at xxhdpi's factor
        // of 3, so 1233 by 2673 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing again onto the same bitmap replaces the half-faded first frame with the finished
        // one.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** True once every picture that was given a request shows its image. */
    static boolean picturesLoaded(View view) {
        // A drawee without a controller was never given a request and counts as loaded; one with a
        // controller counts once its hierarchy holds an image.
        if (view instanceof SimpleDraweeView) {
            SimpleDraweeView picture = (SimpleDraweeView) view;
            return picture.getController() == null || picture.getHierarchy().hasImage();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first child whose subtree is still waiting; views that are neither
                // drawees nor groups count as loaded.
                if (!picturesLoaded(((ViewGroup) view).getChildAt(i))) return false;
            }
        }
        return true;
    }
}
