// The host's part of running the app under Robolectric (stands in for Android's service manager and the phone):
// starts the server stand-in and points the app at it, creates the app's services when they are started or bound,
// and runs the main looper until the app is quiet or a condition holds.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppServer server;
    private static final Class<? extends Service>[] BOUND = new Class[]{BleConnectionHelper.class, RecordHandler.class, WisoService.class};
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws Exception {
        server = new AppServer().start();
        app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
    }

    /**
     * Makes the app's bound services ready to bind. Robolectric hands a bound service's binder over at bind time,
     * so they are created here, before the app first binds them (Android would create them at that moment).
     */
    public void bindable() {
        for (Class<? extends Service> type : BOUND) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Launches MainActivity as the launcher does and lets the app come up. */
    public ActivityController<MainActivity> launch() {
        bindable();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle();
        return main;
    }

    /** Runs started services and the main looper until nothing is left to do now. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            boolean busy = runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** Settles until the condition holds; background work (network, threads) gets up to ten seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    public void stop() {
        server.stop();
    }

    private boolean runServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
            ran = true;
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The texts a person sees on the activity's screen, top to bottom. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
