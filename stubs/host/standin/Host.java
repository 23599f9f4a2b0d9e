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
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.FrameworkManager;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;
import com.alrono.wisoapp.framework.state.StateManager;
import com.alrono.wisoapp.view.Other.LoadingDialog;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.server.AppServer;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AppServer server;
    private static final Class<? extends Service>[] BOUND = new Class[]{BleConnectionHelper.class, RecordHandler.class, WisoService.class};
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws Exception {
        freshProcess();
        server = new AppServer().start();
        app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
    }

    /**
     * Makes the app's bound services ready to bind. Robolectric hands a bound service's binder over at bind time,
     * so they are created here, before the app first binds them (Android would create them at that moment).
     */
    public void bindable() {
        bindable(BOUND);
    }

    /** Like bindable(), for the given services only (e.g. the ones WisoService binds, when the phone starts it). */
    @SafeVarargs
    public final void bindable(Class<? extends Service>... types) {
        // As on Android, an explicit unbindService does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<? extends Service> type : types) {
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /**
     * The phone's own services an emergency uses: a dialer that takes ACTION_CALL for tel: numbers,
     * and a media player that knows every sound (the alarm sound, recordings) as a 4-second clip.
     */
    public void phone() {
        ComponentName dialer = new ComponentName("com.android.server.telecom", "com.android.server.telecom.components.UserCallActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * Robolectric runs every test in one process, so the app's process-wide state (the default event bus with the
     * last test's subscribers, FrameworkManager's frameworks bound to the last test's service) would carry over,
     * where a phone starts the app in a new process. This drops that state.
     */
    public static void freshProcess() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field frameworks = FrameworkManager.class.getDeclaredField("frameworks");
        frameworks.setAccessible(true);
        ((Map<?, ?>) frameworks.get(null)).clear();
        FrameworkManager.getInstance().initialized.set(false);
        // The BLE layer's static links to the last test's helper and GATT handles, and WisoService's foreground flag.
        ReflectionHelpers.setStaticField(BleDeviceManager.class, "bleConnectionHelper", null);
        BleDeviceManager.bluetoothOn = true;
        ReflectionHelpers.setStaticField(BleConnectionHelper.class, "gattConnections", new HashMap<>());
        ReflectionHelpers.setStaticField(BleConnectionHelper.class, "operationQueue", new LinkedList<>());
        ReflectionHelpers.setStaticField(BleConnectionHelper.class, "busy", false);
        WisoService.foregroundActive = false;
        // The emergency layer's: the exchange engine's result listeners, the global state and alarm, call and
        // recorder flags, and the shared loading dialog.
        ReflectionHelpers.setStaticField(ExchangeEngine.class, "mEmergencyListeners", new java.util.concurrent.CopyOnWriteArrayList<>());
        ReflectionHelpers.setStaticField(StateManager.class, "mWisoState", StateManager.WisoState.STATE_STAND_BY);
        ReflectionHelpers.setStaticField(StateManager.class, "isAlarmActive", false);
        ReflectionHelpers.setStaticField(StateManager.class, "isCalling", false);
        ReflectionHelpers.setStaticField(StateManager.class, "mIsBindRecorder", false);
        ReflectionHelpers.setStaticField(LoadingDialog.class, "dialog", null);
    }

    /**
     * The phone's network goes down (the server can't be reached) or comes back (the server is reached again, on a
     * new port), and Android tells the app so (CONNECTIVITY_ACTION).
     */
    public void network(boolean up) throws IOException {
        if (up) {
            server.start();
            app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
        } else {
            server.stop();
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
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
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) return;
        }
    }

    /** Settles until the condition holds; background work (network, threads, timers) gets up to 30 seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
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
