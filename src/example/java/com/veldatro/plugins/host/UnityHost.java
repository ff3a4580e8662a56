/*
 * Drives the plug-ins under Robolectric as Unity and an Android device would. runScript reads a
 * script, step runs each line (a static call, a tap, a push, a permission answer and so on), and
 * pump then does the device's work and prints what changed. pump idles the main looper, starts
 * queued services and activities and fires due alarms, repeating while any of these did something.
 * printChanges then compares logs, toasts, notifications, dialogs, views, web views and permission
 * requests with what it saw last and prints only the differences. start must run first, since app
 * and activity come from it, and every printed line is also kept in output.
 */
package com.veldatro.plugins.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.veldatro.plugins.firebasecloudmessaging.FCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Unity and the device for the plug-ins under Robolectric. Run a script with
 * {@code mvn test -Dtest=UnityHost -Dscript=FILE} (and {@code -Dserve=DIR} to serve a folder on
 * this machine as {@code $server/}); each line is one step, and after each step the host does
 * the device's part and prints what the game and a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Registered in start as the app's launcher activity; startActivities only prints intents to
     * it, because activity already plays the game.
     */
    public static final String GAME_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";
    /**
     * Splits key=value pairs; a value runs lazily until whitespace followed by another key=, so
     * title=Hi there body=x gives title "Hi there" and body "x".
     */
    private static final Pattern PUSH_FIELD = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)");

    public Application app;
    /** The game's activity, as Unity's player would hold it. */
    public Activity activity;
    /** Every line the host printed, for the tests to read. */
    public final List<String> output = new ArrayList<>();
    /**
     * Null unless -Dserve named a folder.
     */
    public LocalServer server;

    /**
     * One controller per running service class, kept until the service stops itself; startServices
     * sends further starts of the same class to that controller.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Every activity built so far, oldest first and never removed; answer looks at the newest
     * first.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * The description printed last for each notification id, so that only new, changed or gone
     * notifications are printed.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * Compared by identity, so two equal views still count as two; holds the views seen at the
     * last snapshot.
     */
    private final Map<View, String> views = new IdentityHashMap<>();
    /**
     * The views each activity showed right after it was set up; collect leaves them out so that
     * only views added later are reported.
     */
    private final Map<View, String> baseline = new IdentityHashMap<>();
    /**
     * The request last answered for each activity, so answer never delivers the same request
     * twice; printedRequests does the same for printing.
     */
    private final Map<Activity, ShadowActivity.PermissionsRequest> permissionRequests = new IdentityHashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> printedRequests = new IdentityHashMap<>();
    /**
     * How many Unity log lines, Native log lines and toasts have been printed; each is an index
     * into a full list that only grows.
     */
    private int unityLogs;
    private int nativeLogs;
    private int toasts;
    /**
     * The dialog last reported as showing, so it is printed once and its closing is printed once.
     */
    private Dialog shownDialog;
    /**
     * Set by trackWebViews when a plug-in makes a new WebView; page and js act on it.
     */
    private WebView lastWebView;
    /**
     * The last seen value of each plug-in class's static webView field, keyed by class name.
     */
    private final Map<String, Object> webViewFields = new HashMap<>();

    @Test
    public void runScript() throws Exception {
        // start comes first, because installApp and every step need app.
        start();
        // Two apps that accept text, image and video through ACTION_SEND, so share intents have
        // activities to resolve to.
        installApp("com.example.chat", "Chat", "text/*", "image/*", "video/*");
        installApp("com.example.mail", "Mail", "text/*", "image/*", "video/*");
        String serve = System.getProperty("serve");
        if (serve != null && !serve.isEmpty()) {
            server = new LocalServer(new File(serve));
        }
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (server != null) {
                line = line.replace("$server/", server.url(""));
            }
            print("> " + line);
            step(line);
        }
        // After the last step, the server's requests are printed in the order they arrived, and
        // then the server stops.
        if (server != null) {
            for (String request : server.requests()) {
                print("server got " + request);
            }
            server.stop();
        }
    }

    /**
     * Sets up the game's activity, mounted storage, the device's Android id and named networks,
     * the native stand-in and 2 s clips.
     */
    public void start() {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A random 16-digit hex id, different on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        nameNetworks();
        // Every clip that any MediaPlayer opens reports a 2000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The native library must already be built under target/native; System.load throws if it
        // is missing.
        System.load(new File("target/native/libcpphelper.so").getAbsolutePath());
        ComponentName game = new ComponentName(app.getPackageName(), GAME_ACTIVITY);
        // The game activity is registered under the app's own package with a MAIN/LAUNCHER filter,
        // so a launch intent for the package resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // The game is played by a plain Activity taken through setup's whole start-up.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        addActivity(activity);
        // Records the current static webView values without printing, so only WebViews made later
        // count as new.
        trackWebViews(false);
        installPackage("com.google.android.gms", "Google Play services");
    }

    /** Another app on the device that takes ACTION_SEND of the given types. */
    public void installApp(String packageName, String label, String... mimeTypes) throws Exception {
        installPackage(packageName, label);
        // The share activity is named after the package, for example
        // com.example.chat.ShareActivity, and its filter carries the DEFAULT category that
        // implicit activity intents need in order to match.
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : mimeTypes) {
            filter.addDataType(type);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** An app on the device, such as Play services. */
    public void installPackage(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel makes the package manager give the label exactly as written.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void step(String line) throws Exception {
        List<String> words = split(line);
        // The first word picks the step. For example, tap notification 3 action 0 sends action 0
        // of notification 3, tap dialog item 2 clicks list item 2, and swipe notification 3 sends
        // its deleteIntent.
        String verb = words.get(0);
        switch (verb) {
            case "call":
                try {
                    // Only failures thrown inside the called method arrive as
                    // InvocationTargetException and are printed, so the script goes on; a missing
                    // method or a word that won't convert ends the run.
                    Object result = call(words.get(1), words.get(2), words.subList(3, words.size()));
                    print("returned " + describe(result));
                } catch (InvocationTargetException e) {
                    print("threw " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
                }
                break;
            case "start":
                app.startActivity(new Intent(app, findClass(words.get(1))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "wait":
                waitFor(Long.parseLong(words.get(1)));
                break;
            case "tap":
                tap(words.subList(1, words.size()));
                break;
            case "swipe":
                send(activeNotification(Integer.parseInt(words.get(2))).deleteIntent);
                break;
            case "answer":
                answer(words.get(1));
                break;
            case "push":
                // push takes the raw text after the verb rather than split's words, so quotes stay
                // in the values and spaces survive without them.
                push(line.substring(line.indexOf("push") + 4).trim());
                break;
            case "page":
                page(words.get(1).equals("finished"));
                break;
            case "js":
                js(words.get(1), words.size() > 2 ? words.get(2) : null);
                break;
            case "network":
                setNetwork(words.get(1).equals("on"));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
        // Every step ends with the device's part, so its effects are printed right after its
        // echoed line.
        pump();
    }

    /** Unity's AndroidJavaClass.CallStatic: the class is named in full or under com.veldatro.plugins. */
    public Object call(String className, String methodName, List<String> args) throws Exception {
        Class<?> cls = findClass(className);
        Exception lastError = null;
        // Overloads are tried in getMethods order, which is not fixed, and the first one with the
        // right count whose every argument converts is invoked. String takes any word, so if
        // f(String) comes before f(int), call X f 5 passes "5".
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
            } catch (Exception e) {
                // A failed conversion moves on to the next overload; if none fits, the last such
                // failure becomes the cause.
                lastError = e;
                continue;
            }
            return method.invoke(null, values);
        }
        throw new IllegalArgumentException("No static " + methodName + " with " + args.size()
                + " arguments in " + cls.getName(), lastError);
    }

    /**
     * forceupdate.ForceUpdateWebView, when not found as given, is retried as
     * com.veldatro.plugins.forceupdate.ForceUpdateWebView.
     */
    private static Class<?> findClass(String className) throws ClassNotFoundException {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return Class.forName("com.veldatro.plugins." + className);
        }
    }

    private Object convert(String word, Class<?> type) throws Exception {
        // null goes to any parameter type; @activity goes only to a type that an Activity fits,
        // such as Context.
        if (word.equals("null")) {
            return null;
        }
        if (word.equals("@activity")) {
            if (!type.isInstance(activity)) {
                throw new IllegalArgumentException("not a " + type);
            }
            return activity;
        }
        if (type == String.class) {
            return word;
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        } else if (type == boolean.class) {
            // Strict, because Boolean.parseBoolean turns any other word into false; here a
            // non-boolean word fails instead, so call tries the next overload.
            if (!word.equals("true") && !word.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + word);
            }
            return Boolean.parseBoolean(word);
        } else if (type == byte[].class) {
            return Files.readAllBytes(new File(word).toPath());
        } else if (type == String[].class) {
            return word.split(",");
        } else if (type == org.json.JSONObject.class) {
            return new org.json.JSONObject(word);
        }
        throw new IllegalArgumentException("Can't convert " + word + " to " + type);
    }

    /** Lets background threads run and the main looper's clock pass, doing the device's part. */
    public void waitFor(long millis) throws Exception {
        // Time passes in 20 ms slices: the main looper's clock moves by the slice, pump does the
        // device's part, and a real 20 ms sleep lets background threads run. waitFor(50) moves the
        // clock by 20, 20 and 10 ms and sleeps 60 ms in all.
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis - passed)));
            pump();
            Thread.sleep(20);
        }
    }

    /** Waits up to timeout ms until the host has printed a line containing text. */
    public boolean waitForOutput(String text, long timeout) throws Exception {
        return waitForOutput(text, timeout, 0);
    }

    /** The same, for the lines printed from index from on. */
    public boolean waitForOutput(String text, long timeout, int from) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // do-while checks at least once, so a timeout of 0 still pumps and looks; passing
        // output.size() as from before an action ignores earlier lines.
        do {
            pump();
            for (String line : output.subList(from, output.size())) {
                if (line.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void tap(List<String> words) throws Exception {
        if (words.get(0).equals("dialog")) {
            // The latest dialog shown is taken to be an AlertDialog; any word other than positive,
            // negative or neutral clicks the list item whose index is the third word.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            switch (words.get(1)) {
                case "positive":
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                case "negative":
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "neutral":
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                    break;
                default:
                    Shadow.<ShadowAlertDialog>extract(dialog).clickOnItem(Integer.parseInt(words.get(2)));
                    break;
            }
        } else {
            Notification notification = activeNotification(Integer.parseInt(words.get(1)));
            // A fourth word picks an action button by index; without it, the notification body is
            // tapped.
            if (words.size() > 3) {
                send(notification.actions[Integer.parseInt(words.get(3))].actionIntent);
            } else {
                send(notification.contentIntent);
            }
        }
    }

    /**
     * Finds a notification that is still active by id; one already cancelled or never posted
     * throws.
     */
    private Notification activeNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        throw new IllegalArgumentException("No notification " + id);
    }

    /** Sends a PendingIntent as Android would: to its receiver, activity or service. */
    public void send(PendingIntent pendingIntent) throws Exception {
        // A notification with no deleteIntent or contentIntent makes swipe or tap do nothing.
        if (pendingIntent == null) {
            return;
        }
        ShadowPendingIntent shadow = shadowOf(pendingIntent);
        // A copy, so the flags added below don't change the saved intent.
        Intent intent = new Intent(shadow.getSavedIntent());
        if (shadow.isBroadcastIntent()) {
            // The receiver is named by the intent's component and built with its no-argument
            // constructor, and it gets the intent at once on this thread.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        } else if (shadow.isActivityIntent()) {
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context; pump's startActivities then picks the intent up.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } else {
            // Only queued here; startServices in the next pump creates or restarts the service.
            app.startService(intent);
        }
    }

    /**
     * grant; deny, after which the app may explain (a first denial); never, a denial with "don't
     * ask again".
     */
    private void answer(String how) throws Exception {
        boolean grant = how.equals("grant");
        // Newest activity first. An activity with no request, or whose last request was already
        // answered, is skipped, and only one request is answered per call.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity requester = activities.get(i);
            ShadowActivity.PermissionsRequest request = shadowOf(requester).getLastRequestedPermission();
            if (request == null || permissionRequests.get(requester) == request) {
                continue;
            }
            permissionRequests.put(requester, request);
            int[] results = new int[request.requestedPermissions.length];
            for (int k = 0; k < results.length; k++) {
                // Every permission in the request gets the same answer.
                results[k] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            for (String permission : request.requestedPermissions) {
                // The rationale flag is set to true only for deny; never and grant set it to
                // false.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, how.equals("deny"));
            }
            // Android's own dispatch clears the pending request before the activity hears the answer
            ReflectionHelpers.setField(Activity.class, requester, "mHasCurrentPermissionsRequest", false);
            // The activity's own onRequestPermissionsResult gets the request code back together
            // with the answers.
            requester.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        throw new IllegalStateException("No permission request to answer");
    }

    /** Firebase delivers a data message to FCMService. */
    public void push(String fields) {
        Map<String, String> data = new LinkedHashMap<>();
        Matcher matcher = PUSH_FIELD.matcher(fields);
        // Keys keep the order they were written in.
        while (matcher.find()) {
            data.put(matcher.group(1), matcher.group(2));
        }
        // A fresh FCMService is created for each push and is not kept in services, so pump neither
        // restarts nor stops it.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void page(boolean finished) {
        // Acts on the last WebView that trackWebViews reported, with the URL it last loaded;
        // finished reports the page as loaded, and any other word reports an error for that URL.
        WebView webView = lastWebView;
        String url = shadowOf(webView).getLastLoadedUrl();
        if (finished) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        } else {
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        }
    }

    /** The page calls its "Android" interface, on a thread of its own as a WebView does. */
    private void js(String methodName, String arg) throws Exception {
        // The bridge method must be public and take one String. The call runs on a new thread, and
        // the step waits for that thread to end, so pump sees what the call did.
        final Object bridge = shadowOf(lastWebView).getJavascriptInterface("Android");
        final Method method = bridge.getClass().getMethod(methodName, String.class);
        Thread thread = new Thread(() -> {
            try {
                method.invoke(bridge, arg);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
    }

    public void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // on gives one connected Wi-Fi network as the active network; off leaves no active
        // network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        nameNetworks();
    }

    /** Gives every network that the device lists its type name ("WIFI", "MOBILE"), as on a device. */
    private void nameNetworks() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // getNetworkTypeName gives the name that belongs to the type number.
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
    }

    /** The device's part after a step; then it prints what changed. */
    public void pump() throws Exception {
        // Up to five rounds. Each round does the device's work and idles the main looper before
        // and after it, so handlers posted by that work run. Example: a tap sends a service
        // intent; round 1 builds the service, and an activity the service starts at once is built
        // in the same round because startActivities runs next; round 2 finds nothing and ends the
        // loop.
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes services, activities and alarms all get handled every
            // round, even when an earlier one was busy.
            boolean busy = startServices() | startActivities() | fireAlarms();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) {
                break;
            }
        }
        // Stopping and printing happen once, after the rounds, so a service that starts and stops
        // itself within them is printed as started, then stopped.
        stopServices();
        printChanges();
    }

    private boolean startServices() {
        boolean started = false;
        Intent intent;
        // Drains every service start queued since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started = true;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                for (ServiceController<? extends Service> running : services) {
                    if (running.get().getClass() == cls) {
                        // A repeat start goes to the running instance with flags 0 and the number
                        // of running services as its start id; cls is cleared so that no second
                        // instance is built.
                        running.withIntent(intent).startCommand(0, services.size());
                        cls = null;
                    }
                }
                if (cls != null) {
                    print("service " + cls.getSimpleName() + " started");
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                    services.add(controller);
                    // A new service is created and then started, as on a first startService on a
                    // device.
                    controller.create().startCommand(0, services.size());
                }
            } catch (ClassNotFoundException e) {
                // An unknown class is printed, and the queue keeps draining.
                print("service not found: " + intent);
            }
        }
        return started;
    }

    private void stopServices() {
        // Iterates a copy because stopped controllers are removed from services inside the loop;
        // only a service that stopped itself is destroyed and printed.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(controller);
                controller.destroy();
                print("service " + controller.get().getClass().getSimpleName() + " stopped");
            }
        }
    }

    /**
     * For the tests: true while a service of exactly this class is kept in services.
     */
    public boolean isServiceRunning(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    private boolean startActivities() throws Exception {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started = true;
            ComponentName component = intent.getComponent();
            // An explicit intent for one of the app's own activities, other than the game, builds
            // that activity through setup and adds it to activities with its own baseline.
            if (component != null && component.getPackageName().equals(app.getPackageName())
                    && !component.getClassName().equals(GAME_ACTIVITY)) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
                print("activity " + cls.getSimpleName() + " started");
                addActivity(Robolectric.buildActivity(cls, intent).setup().get());
            } else if (component != null && component.getClassName().equals(GAME_ACTIVITY)) {
                print("the game opens");
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                print("intent for another app: " + describe(intent));
            }
        }
        return started;
    }

    /** The views that an activity shows by itself are not reported. */
    private void addActivity(Activity shown) {
        // Called right after setup, so everything the activity's own layout holds lands in
        // baseline.
        activities.add(shown);
        collect(shown, baseline);
    }

    private boolean fireAlarms() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        boolean fired = false;
        // A copy, because cancel changes the scheduled list. An alarm whose time is at or before
        // now is cancelled before its PendingIntent is sent, so it fires once unless its receiver
        // schedules it again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarmManager.cancel(alarm.operation);
                print("alarm fires");
                send(alarm.operation);
                fired = true;
            }
        }
        return fired;
    }

    private void printChanges() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Each counter resumes where the last call stopped, so every log line is printed once.
        for (; unityLogs < logs.size(); unityLogs++) {
            print("unity: " + logs.get(unityLogs).msg);
        }
        logs = ShadowLog.getLogsForTag("Native");
        for (; nativeLogs < logs.size(); nativeLogs++) {
            print("native: " + logs.get(nativeLogs).msg);
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The text comes from the message view that DeviceToast puts into every toast made
            // with makeText.
            print("toast: " + ((TextView) shown.get(toasts).getView().findViewById(android.R.id.message)).getText());
        }
        printNotifications();
        printDialog();
        snapshotViews(true);
        trackWebViews(true);
        // Each permission request is printed once, for every activity, whether or not it has been
        // answered.
        for (Activity requester : activities) {
            ShadowActivity.PermissionsRequest request = shadowOf(requester).getLastRequestedPermission();
            if (request != null && printedRequests.get(requester) != request) {
                printedRequests.put(requester, request);
                print("permission asked: " + String.join(",", request.requestedPermissions));
            }
        }
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            now.put(sbn.getId(), describe(sbn.getNotification()));
        }
        // A notification is printed when its id is new or its description changed; ids in the last
        // set that are missing now are printed as gone, and now then replaces the last set.
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(notifications.get(entry.getKey()))) {
                print("notification " + entry.getKey() + ": " + entry.getValue());
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " gone");
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    public static String describe(Notification notification) {
        Bundle extras = notification.extras;
        StringBuilder text = new StringBuilder();
        text.append(extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(extras.getCharSequence(Notification.EXTRA_TEXT));
        // Title and text print as null when missing; a template such as
        // android.app.Notification$BigTextStyle adds BigTextStyle, the part after the $.
        String template = extras.getString(Notification.EXTRA_TEMPLATE);
        if (template != null && template.contains("$")) {
            text.append(" | ").append(template.substring(template.indexOf('$') + 1));
        }
        if (notification.actions != null) {
            text.append(" | actions:");
            for (Notification.Action action : notification.actions) {
                text.append(" [").append(action.title).append("]");
            }
        }
        return text.toString();
    }

    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is newly showing is printed once; otherwise, a reported dialog that has
        // stopped showing prints its closing and is forgotten.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            print("dialog: " + describe(dialog));
        } else if (shownDialog != null && !shownDialog.isShowing()) {
            print("dialog closed");
            shownDialog = null;
        }
    }

    public static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (!(dialog instanceof AlertDialog)) {
            return dialog.getClass().getSimpleName();
        }
        AlertDialog alert = (AlertDialog) dialog;
        ShadowAlertDialog shadow = Shadow.extract(alert);
        text.append(shadow.getTitle()).append(" | ").append(shadow.getMessage());
        // Only visible buttons are listed, always in positive, negative, neutral order, for
        // example Title | Message [OK] [Cancel].
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                text.append(" [").append(button.getText()).append("]");
            }
        }
        ListAdapter adapter = alert.getListView() == null ? null : alert.getListView().getAdapter();
        if (adapter != null) {
            text.append(" items:");
            for (int i = 0; i < adapter.getCount(); i++) {
                // List items are built from the adapter; a TextView prints its text, and any other
                // view prints its toString.
                View item = adapter.getView(i, null, alert.getListView());
                text.append(" <").append(item instanceof TextView ? ((TextView) item).getText() : item).append(">");
            }
        }
        return text.toString();
    }

    private void snapshotViews(boolean print) {
        Map<View, String> now = new IdentityHashMap<>();
        for (Activity shown : activities) {
            collect(shown, now);
        }
        // Only identity is compared, so a view that stays is never reported again, even if its
        // children change.
        for (Map.Entry<View, String> entry : now.entrySet()) {
            if (print && !views.containsKey(entry.getKey())) {
                print("view added: " + entry.getValue());
                if (entry.getKey() instanceof GLSurfaceView) {
                    // what the GL thread does once the view's surface exists
                    ReflectionHelpers.<GLSurfaceView.Renderer>getField(entry.getKey(), "mRenderer").onSurfaceCreated(null, null);
                }
            }
        }
        for (Map.Entry<View, String> entry : views.entrySet()) {
            if (print && !now.containsKey(entry.getKey())) {
                print("view removed: " + entry.getValue());
            }
        }
        // now replaces views whether or not anything was printed; with print false, the call only
        // records.
        views.clear();
        views.putAll(now);
    }

    /** The views on the activity's window and in its content view. */
    private void collect(Activity shown, Map<View, String> into) {
        // Looks one level deep in two places, the decor view's children and the content frame's
        // children, so a view a plug-in adds to the window or to the layout is found.
        ViewGroup decor = (ViewGroup) shown.getWindow().getDecorView();
        collect(decor, into);
        collect((ViewGroup) decor.findViewById(android.R.id.content), into);
    }

    private void collect(ViewGroup group, Map<View, String> into) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Views in baseline are left out; while addActivity is filling baseline, this also
            // skips children already recorded.
            if (!baseline.containsKey(child)) {
                into.put(child, describe(child));
            }
        }
    }

    /** The view's class; a group's children follow in brackets, with their margins. */
    private static String describe(View view) {
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        // Recurses into groups but not into a WebView's children; for example, a FrameLayout
        // holding a WebView with margins prints FrameLayout [WebView margins 0,40,0,0].
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            text.append(" [");
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                text.append(i > 0 ? ", " : "").append(describe(child));
                if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    text.append(" margins ").append(margins.leftMargin).append(",").append(margins.topMargin)
                            .append(",").append(margins.rightMargin).append(",").append(margins.bottomMargin);
                }
            }
            text.append("]");
        }
        return text.toString();
    }

    /** The WebView that a plug-in made last: ForceUpdateWebView's or WebViewDialog's. */
    private void trackWebViews(boolean print) {
        // Reads each class's static webView field by reflection. A new non-null value is
        // remembered, and when print is true it also becomes lastWebView and its URL is printed.
        // Both classes and their fields must exist, or an IllegalStateException ends the run.
        for (String name : new String[]{"com.veldatro.plugins.forceupdate.ForceUpdateWebView",
                "com.veldatro.plugins.forceupdate.WebViewDialog"}) {
            try {
                Field field = Class.forName(name).getDeclaredField("webView");
                field.setAccessible(true);
                Object webView = field.get(null);
                if (webView != null && webView != webViewFields.get(name)) {
                    webViewFields.put(name, webView);
                    if (print) {
                        lastWebView = (WebView) webView;
                        print("web page loading: " + shadowOf(lastWebView).getLastLoadedUrl());
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String describe(Object value) {
        if (value instanceof Intent) {
            Intent intent = (Intent) value;
            // An intent prints as its action, target, data, type and extras, with extras sorted by
            // key and each key cut to the part after its last dot, for example
            // android.intent.action.SEND type text/plain TEXT=hi. Any other value prints with
            // String.valueOf, and null prints as null.
            StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
            if (intent.getComponent() != null) {
                text.append(" to ").append(intent.getComponent().flattenToShortString());
            } else if (intent.getPackage() != null) {
                text.append(" to ").append(intent.getPackage());
            }
            if (intent.getData() != null) {
                text.append(" ").append(intent.getData());
            }
            if (intent.getType() != null) {
                text.append(" type ").append(intent.getType());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : new java.util.TreeSet<>(extras.keySet())) {
                    text.append(" ").append(key.substring(key.lastIndexOf('.') + 1)).append("=").append(extras.get(key));
                }
            }
            return text.toString();
        }
        return String.valueOf(value);
    }

    private void print(String line) {
        // Kept in output for waitForOutput and the tests, and echoed to standard output.
        output.add(line);
        System.out.println(line);
    }

    /** Words split on spaces; a word in single quotes keeps its spaces. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // Example: call X show 'Update now' 3 gives call, X, show, Update now and 3; '' gives an
        // empty word, and a lone quote stays part of its word.
        Matcher matcher = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return words;
    }
}
