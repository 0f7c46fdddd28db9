/*
 * The host's part of a start, as Android would do it, with Robolectric standing in for the phone:
 * the video service stand-in runs on loopback and JWTV points at it, the Chromecast stand-in is
 * registered with MediaRouter, and the manifest's launcher activity is started. Run as a JUnit
 * class (README: mvn -q test -Dtest=Start), it prints what the first screen shows. The tests
 * start the app through launch() too.
 */
package stubs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.media.MediaRouter;

import com.mirario.chromecastjwtv.JWTV;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static VideoService service;
    public static ChromecastProvider chromecast;

    /**
     * Starts the launcher activity against the stand-ins, and waits until its first list shows.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        host();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, main).setup();
        waitFor(() -> MainActivity.mProgressDialog == null && controller.get().findViewById(R.id.cardList) != null
                && ((ViewGroup) controller.get().findViewById(R.id.cardList)).getChildCount() > 0);
        return controller;
    }

    /**
     * The stand-ins: the video service running with JWTV pointed at it, and the Chromecast
     * registered with a fresh MediaRouter.
     */
    public static void host() throws IOException {
        if (service == null)
            service = new VideoService(new File("stubs/catalogue.json"), new File("stubs/picture.png"));
        JWTV.setServerURL(service.url());
        // MediaRouter keeps one router for the first Application it saw.
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        Application app = RuntimeEnvironment.getApplication();
        chromecast = new ChromecastProvider(app, service);
        MediaRouter.getInstance(app).addProvider(chromecast);
    }

    /**
     * Runs the main looper until the condition holds; the app's answers come from other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
        }
    }

    /** The texts of the views with these ids below root, in screen order. */
    public static List<String> texts(View root, Integer... ids) {
        List<String> texts = new ArrayList<>();
        if (Arrays.asList(ids).contains(root.getId()) && root instanceof TextView)
            texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), ids));
        return texts;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Drawer:  " + String.join(" | ", texts(root, com.mikepenz.materialdrawer.R.id.material_drawer_name)));
        System.out.println("List:    " + String.join(" | ", texts(activity.findViewById(R.id.cardList), R.id.section_text, R.id.tvTitle)));
        service.stop();
        service = null;
    }
}
