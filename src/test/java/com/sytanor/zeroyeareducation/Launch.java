package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): plays Android's host. It boots the manifest's application, grants the
 * permissions a user would grant, starts the launcher activity -Dstarts times (2 by default: the
 * first run and a later one), or once the activity named by -Dactivity=... (as "am start -n"
 * would), runs the main looper, prints each activity it reaches and writes a screenshot of the last
 * one to target/screens/. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // All requested permissions are granted so no permission prompt stops the chain.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ChatTestSupport.bindServicesAsTheHost(app);

        String named = System.getProperty("activity");
        // An empty -Dactivity counts as unset.
        boolean one = named != null && !named.isEmpty();
        // A named activity runs once. A -Dstarts below 1 runs nothing and writes no screenshot.
        int starts = one ? 1 : Integer.getInteger("starts", 2);
        Activity last = null;
        for (int start = 1; start <= starts; start++) {
            System.out.println("start " + start);
            Intent intent = one ? new Intent().setClassName(app, named)
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity reached = run(intent);
            // A start that reaches no activity keeps the earlier last one.
            last = reached == null ? last : reached;
        }
        if (last != null) {
            View decor = last.getWindow().getDecorView();
            // The size is at least 1x1, since a decor not yet laid out has size 0 and createBitmap
            // throws on 0.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The result is ignored; an existing directory is fine.
            dir.mkdirs();
            File png = new File(dir, last.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** Starts the activity and each one it starts in turn; the last one reached. */
    private static Activity run(Intent intent) throws Exception {
        Activity last = null;
        // At most 20 steps, so activities that keep starting each other still end.
        for (int step = 0; intent != null && step < 20; step++) {
            Class<? extends Activity> type;
            try {
                // A class not on the classpath ends this chain with a message instead of failing
                // the run.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("not built yet: " + intent.getComponent().getClassName());
                break;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            final Activity current = controller.get();
            last = current;
            System.out.println("activity: " + type.getName());
            // Three seconds of looper time lets delayed posts run before looking for the next
            // start.
            shadowOf(current.getMainLooper()).idleFor(Duration.ofSeconds(3));
            final Intent[] next = new Intent[1];
            try {
                // waitFor throws AssertionError when nothing starts within 2 s, which ends the
                // chain here.
                ChatTestSupport.waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null, 2000);
            } catch (AssertionError nothingStarted) {
                next[0] = null;
            }
            // An intent without a component cannot be turned into a class here, so it ends the
            // chain.
            intent = next[0] == null || next[0].getComponent() == null ? null : next[0];
            // Only an activity that finished itself is torn down; others stay alive under the next
            // one.
            if (intent != null && current.isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        return last;
    }
}
