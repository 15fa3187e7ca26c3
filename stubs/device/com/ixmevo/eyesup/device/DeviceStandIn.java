// Stand-in for the phone: Robolectric is the Android host. It starts the app as the launcher would
// (MAIN/LAUNCHER from the manifest), acts as the activity manager (starts, finishes and resumes
// activities, hands results back, starts services), reads commands on standard input, one a line,
// runs the main looper until the app settles after each, and prints what a person would see.
// Run through tools/device.sh; `help` lists the commands.
package com.ixmevo.eyesup.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceStandIn {
    /** One activity on the stack, with the request code and caller when it was started for a result. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<Service> services = new ArrayList<>();
    /** A started intent no activity of the app answers (picker, camera, browser, dialer...). */
    private Intent external;
    private Entry externalCaller;
    private int externalRequest = -1;
    private int toastsSeen;
    private PrintStream out = System.out;

    public static void main(String[] args) {
        ServerStandIn.url();
        System.exit(JUnitCore.runClasses(DeviceStandIn.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launchApp();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!runLine(line)) break;
        }
        for (Entry e : stack) e.controller.pause().stop().destroy();
    }

    /** For the tests (inside a Robolectric test): starts the app, runs the commands, returns what they print. */
    public String drive(String... lines) throws Exception {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        out = new PrintStream(buffer, true);
        if (stack.isEmpty()) launchApp();
        for (String line : lines) {
            if (!runLine(line)) break;
        }
        return buffer.toString();
    }

    private void launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone has a WebView (InAppWebViewActivity closes without one).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // A phone has a camera app (`pick PATH` answers it as the photo or video taken).
        // (an installed activity with intent filters: Robolectric's addResolveInfoForIntent path needs guava-jre, the app has -android)
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
        // A phone creates the app's own providers (the merged manifest's) as it starts the app, before any activity;
        // Robolectric only when first asked (robolectric#8461), so the process lifecycle (foreground) was never known.
        for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            org.robolectric.shadows.ShadowContentResolver.getProvider(Uri.parse("content://" + p.authority.split(";")[0]));
        // A phone has a gallery: the media provider (`media PATH` adds a file to it).
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // and an address book (`contact NAME PHONE` adds to it).
        Robolectric.buildContentProvider(AddressBookProvider.class).create(android.provider.ContactsContract.AUTHORITY);
        // The camera is at the back, turned as on a phone held upright (`scan TEXT` shows it a QR code).
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        // A freshly installed app may post notifications (Robolectric starts with them blocked).
        shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .setImportance(android.app.NotificationManager.IMPORTANCE_DEFAULT);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        main.setComponent(new ComponentName(app.getPackageName(), launchers.get(0).activityInfo.name));
        launch(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
        settle(1500);
        out.println("ready (server " + ServerStandIn.url() + ")");
    }

    private boolean runLine(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        out.println("> " + line);
        try {
            catchUp(); // the phone's clock ran on during the pause before this command
            if (!command(line)) return false;
        } catch (Throwable e) {
            out.println("error: " + e);
            e.printStackTrace();
        }
        out.flush();
        return true;
    }

    private boolean command(String line) throws Exception {
        List<String> a = words(line);
        String c = a.get(0);
        switch (c) {
            case "quit": return false;
            case "screen": screen(); return true;
            case "wait": settle(Long.parseLong(a.get(1))); return true;
            case "tap": case "longtap": {
                View v = find(a.get(1));
                // A finger on text inside a link (a ClickableSpan) taps that link.
                android.text.style.ClickableSpan link = c.equals("tap") && a.get(1).startsWith("\"") ? span(v, a.get(1).replace("\"", "")) : null;
                if (link != null) {
                    // The window under the finger has focus, as the shown window has on a phone.
                    ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(v.getViewRootImpl())).callWindowFocusChanged(true);
                    shadowOf(Looper.getMainLooper()).idle();
                    link.onClick(v);
                    break;
                }
                // A finger on a view that takes no touches lands on the nearest ancestor that does; on a list's row (a popup's too), the list taps that row.
                while (!v.isClickable() && !v.isLongClickable() && !touchable(v) && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
                if (c.equals("tap") && v.getParent() instanceof android.widget.AbsListView && !v.isClickable()) {
                    android.widget.AbsListView list = (android.widget.AbsListView) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    break;
                }
                if (!v.isEnabled()) {
                    out.println(a.get(1) + " is disabled");
                    return true;
                }
                // A view that acts on touches (an OnTouchListener) gets a finger's down and up at its centre.
                if (c.equals("tap") && touchable(v)) {
                    touch(v, 50);
                    break;
                }
                // A tap calls performClick directly and sends no touch events, so onTouchEvent, a
                // parent's touch interception and pressed states never see it, unlike a finger on
                // Android; only views with an OnTouchListener get a down and an up.
                boolean done = c.equals("tap") ? v.performClick() : v.performLongClick();
                // A switch or check box flips itself in performClick; other checkables flip on the tap.
                if (!done && c.equals("tap") && v instanceof Checkable && !(v instanceof CompoundButton)) ((Checkable) v).toggle();
                break;
            }
            case "type": {
                View v = find(a.get(1));
                if (!(v instanceof EditText)) throw new IllegalArgumentException(a.get(1) + " is not an EditText");
                Entry top = stack.peek(); // Robolectric's Activity.getCurrentFocus returns only what was set on its shadow
                if (top != null && v.getRootView() == top.activity.getWindow().getDecorView()) shadowOf(top.activity).setCurrentFocus(v);
                v.requestFocus();
                android.text.Editable e = ((EditText) v).getText();
                // The whole text is then replaced in one edit, so text watchers see a single
                // change and not the per-key or composing edits an Android keyboard makes.
                android.text.Selection.setSelection(e, e.length());
                // replaced at the cursor, as by a keyboard: the cursor moves past the text before the text watchers run
                e.replace(0, e.length(), line.substring(line.indexOf(a.get(1)) + a.get(1).length()).trim());
                break;
            }
            case "item": item(a); break;
            case "back": back(); break;
            case "allow": answerPermissions(true); break;
            case "menu": {
                Entry top = stack.peek();
                int id = id(a.get(1));
                if (top == null || !shadowOf(top.activity).clickMenuItem(id)) out.println("no menu item " + a.get(1));
                break;
            }
            case "start": {
                Application app = RuntimeEnvironment.getApplication();
                String cls = a.get(1).startsWith(".") ? app.getPackageName() + a.get(1) : a.get(1);
                Intent i = new Intent().setClassName(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (String kv : a.subList(2, a.size())) {
                    String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
                    if (v.matches("-?\\d{1,9}")) i.putExtra(k, Integer.parseInt(v));
                    else if (v.equals("true") || v.equals("false")) i.putExtra(k, Boolean.parseBoolean(v));
                    else i.putExtra(k, v);
                }
                app.startActivity(i);
                break;
            }
            case "pick": pick(a.get(1)); break;
            case "media": media(a.get(1)); break;
            case "notifications": {
                android.service.notification.StatusBarNotification[] shade = shade();
                if (shade.length == 0) out.println("notifications: none");
                for (int i = 0; i < shade.length; i++) {
                    android.app.Notification n = shade[i].getNotification();
                    out.println("notification " + i + ": " + n.getChannelId() + " \"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                            + "\" \"" + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"");
                }
                return true;
            }
            case "open": {
                // A tap on the N-th notification in the shade sends its content intent; an auto-cancel one goes away.
                android.service.notification.StatusBarNotification posted = shade()[Integer.parseInt(a.get(1))];
                android.app.Notification n = posted.getNotification();
                if (n.contentIntent != null) n.contentIntent.send();
                else out.println("notification " + a.get(1) + " has no content intent");
                if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(posted.getTag(), posted.getId());
                break;
            }
            case "hold": {
                // A finger pressed on the view (or the nearest ancestor that takes touches) for MS milliseconds, then lifted.
                View v = find(a.get(1));
                while (!v.isClickable() && !v.isLongClickable() && !touchable(v) && v.getParent() instanceof View) v = (View) v.getParent();
                if (!v.isEnabled()) {
                    out.println(a.get(1) + " is disabled");
                    return true;
                }
                touch(v, Long.parseLong(a.get(2)));
                break;
            }
            case "scan": scan(line.substring(line.indexOf(' ') + 1).trim()); break;
            case "slide": {
                View v = find(a.get(1));
                if (!(v instanceof android.widget.SeekBar)) throw new IllegalArgumentException(a.get(1) + " is not a SeekBar");
                android.widget.SeekBar bar = (android.widget.SeekBar) v;
                // As a finger drags it: tracking starts, the progress changes from the user, tracking stops.
                android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                if (listener != null) listener.onStartTrackingTouch(bar);
                // Progress jumps straight to VALUE with fromUser true, whereas a real drag passes
                // through values in between and calls onProgressChanged for each.
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(a.get(2))),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
                if (listener != null) listener.onStopTrackingTouch(bar);
                break;
            }
            case "location": location(Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2))); break;
            case "contact": {
                String name = line.substring(line.indexOf(' '), line.lastIndexOf(' ')).trim().replace("\"", "");
                out.println("contact: " + AddressBookProvider.add(RuntimeEnvironment.getApplication(), name, a.get(a.size() - 1)) + " " + name);
                break;
            }
            case "png": png(a.get(1)); return true;
            case "push": push(); break;
            case "sms": sms(a.get(1)); break;
            case "help":
                out.println("screen | tap ID|\"text\" | longtap ID|\"text\" | type ID text | item LIST-ID|popup N [CHILD-ID] | back | menu ID"
                        + " | start CLASS [key=value ...] | pick PATH | media PATH | location LAT LNG | contact NAME PHONE"
                        + " | notifications | open N | slide ID VALUE | hold ID MS | scan TEXT | allow | push | sms PHONE | wait MS | png FILE | quit");
                return true;
            default:
                out.println("unknown command: " + c + " (help lists them)");
                return true;
        }
        settle(0);
        return true;
    }

    // ---- the activity manager ----

    private void launch(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        if (component == null) {
            List<ResolveInfo> own = app.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo r : own) {
                if (r.activityInfo.packageName.equals(app.getPackageName())) {
                    component = new ComponentName(app.getPackageName(), r.activityInfo.name);
                }
            }
        }
        // An intent that the app's own activities do not answer is only recorded as external and
        // waits for pick, allow or back, whereas Android itself starts the other app's activity,
        // such as a camera, a picker or the permission dialog.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external = intent;
            externalCaller = caller;
            externalRequest = requestCode;
            return;
        }
        // Only CLEAR_TASK and CLEAR_TOP are acted on here, and all activities share one stack.
        // NEW_TASK, SINGLE_TOP on its own and the manifest's singleTop, singleTask and
        // singleInstance modes still push a new instance, whereas Android may reuse an existing
        // one and call its onNewIntent.
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // The cleared activities are destroyed (their receivers and subscriptions go with them).
            for (boolean top = true; !stack.isEmpty(); top = false) {
                Entry e = stack.pop();
                e.activity.finish();
                if (e.activity.isDestroyed()) continue;
                if (top) e.controller.pause().stop();
                e.controller.destroy();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Entry e : stack) {
                if (e.activity.getClass().getName().equals(component.getClassName())) {
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && launchMode(component) == android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) {
                        // Without SINGLE_TOP a standard activity is finished with those above it and started anew.
                        for (Entry above : stack) {
                            above.activity.finish();
                            if (above == e) break;
                        }
                        finishDone();
                        break;
                    }
                    while (stack.peek() != e) stack.pop().activity.finish();
                    finishDone();
                    e.controller.newIntent(intent);
                    e.controller.resume();
                    return;
                }
            }
        }
        Entry top = stack.peek();
        if (top != null && !top.activity.isFinishing()) top.controller.pause();
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Entry e = new Entry(Robolectric.buildActivity(cls, intent.setComponent(component)), caller, requestCode);
            stack.push(e);
            shadowOf(e.activity).setIsTaskRoot(stack.size() == 1); // only the bottom of the stack is the task's root
            e.controller.setup();
        } catch (ClassNotFoundException e) {
            out.println("error: no activity " + component.getClassName());
        }
        if (top != null && !top.activity.isFinishing() && stack.peek() != top) top.controller.stop();
    }

    private static int launchMode(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Destroys finished activities, hands their results back and resumes the new top. */
    private boolean finishDone() {
        boolean changed = false;
        List<Entry> all = new ArrayList<>(stack);
        for (Entry e : all) {
            if (!e.activity.isFinishing() && !e.activity.isDestroyed()) continue;
            changed = true;
            boolean wasTop = stack.peek() == e;
            stack.remove(e);
            if (!e.activity.isDestroyed()) {
                if (wasTop) e.controller.pause();
                e.controller.stop().destroy();
            }
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                ShadowActivity finished = shadowOf(e.activity);
                shadowOf(e.caller.activity).callOnActivityResult(e.requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            Entry top = stack.peek();
            if (wasTop && top != null && !top.activity.isFinishing()) top.controller.restart().resume();
        }
        return changed;
    }

    private static long last = System.currentTimeMillis();

    /** The phone's clock runs on between commands too: the looper's clock catches up with the time since the last catch-up. */
    private static void catchUp() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
        last = now;
    }

    /** Runs the main looper, in step with real time, until the app has been quiet a while. */
    private void settle(long atLeastMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis(), quietSince = start;
        while (true) {
            long now = System.currentTimeMillis();
            catchUp();
            boolean busy = false;
            ShadowActivity.IntentForResult next;
            while ((next = nextStarted(app)) != null) {
                launch(next.intent, stack.peek(), next.requestCode);
                busy = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            busy |= finishDone();
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) quietSince = now;
            if (now - start >= atLeastMs && now - quietSince >= 400) break;
            if (now - start > Math.max(atLeastMs, 15000)) break;
            Thread.sleep(25);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            String text = ShadowToast.getTextOfLatestToast();
            // A toast with its own view (the app's layout_toast) shows the texts in that view.
            if (text == null && toast.getView() != null) text = texts(toast.getView()).trim();
            out.println("toast: " + text);
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private ShadowActivity.IntentForResult nextStarted(Application app) {
        // Robolectric logs each start in two queues (with and without its request code): both are drained together.
        Object instrumentation = org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        ShadowActivity.IntentForResult next = org.robolectric.util.ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
        if (next != null) shadowOf(app).getNextStartedActivity();
        return next;
    }

    private void startService(Intent intent) {
        // Other apps' services (Play services bound by the SDKs) are not on this phone.
        if (intent.getComponent() == null) return;
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            for (Service s : services) {
                if (s.getClass() == cls) {
                    // A repeated start passes the number of services held as the start id, and so
                    // does a first start, whereas Android gives each start of a service a start id
                    // one higher than its last.
                    s.onStartCommand(intent, 0, services.size());
                    return;
                }
            }
            Service started = Robolectric.buildService(cls, intent).create().startCommand(0, services.size()).get();
            services.add(started);
            // A started service is what the app's bindService calls connect to.
            android.os.IBinder binder = started.onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            // and a bind naming this service gets its own binder, whichever service started after it
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), binder);
        } catch (Exception e) {
            out.println("error: service " + intent + ": " + e);
        }
    }

    /** Delivers the pushes the server queued for this device's push token to the app's messaging service. */
    private void push() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        URL url = new URL(ServerStandIn.url() + "debug/pushes?token=" + URLEncoder.encode(token, "UTF-8"));
        String body;
        try (java.util.Scanner s = new java.util.Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            body = s.hasNext() ? s.next() : "[]";
        }
        JSONArray pushes = new JSONArray(body);
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryIntentServices(event, 0);
        if (receivers.isEmpty()) throw new IllegalStateException("no messaging service in the manifest");
        Class<? extends FirebaseMessagingService> cls =
                Class.forName(receivers.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        FirebaseMessagingService service = null;
        for (Service s : services) if (s.getClass() == cls) service = (FirebaseMessagingService) s;
        if (service == null) {
            service = Robolectric.buildService(cls, event).create().get();
            services.add(service);
        }
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String k = keys.next();
                data.put(k, push.getString(k));
            }
            service.onMessageReceived(new RemoteMessage(data));
        }
        out.println("push: " + pushes.length() + " delivered");
    }

    /** The server's last SMS to PHONE arrives: Play services' SMS Retriever hands it to the app's receivers. */
    private void sms(String phone) throws Exception {
        URL url = new URL(ServerStandIn.url() + "debug/codes?phone=" + URLEncoder.encode(phone, "UTF-8"));
        String body;
        try (java.util.Scanner s = new java.util.Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
            body = s.next();
        }
        String message = "<#> Your EyesUp verification code is " + new JSONObject(body).getString("code");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        out.println("sms: " + message);
    }

    private void back() throws Exception {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (external != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(external.getAction())) {
            answerPermissions(false);
        } else if (external != null) {
            answerExternal(Activity.RESULT_CANCELED, null);
        } else if (!stack.isEmpty()) {
            stack.peek().activity.onBackPressed();
        }
    }

    /**
     * The person allows (or, with back, denies) what the shown permission request asks for. The answer goes
     * through the activity's own result dispatch, which also ends its request in progress.
     */
    private void answerPermissions(boolean allowed) throws Exception {
        if (external == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(external.getAction())) {
            throw new IllegalStateException("no permission request is shown");
        }
        String[] names = external.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Entry caller = externalCaller;
        int request = externalRequest;
        external = null;
        externalCaller = null;
        if (caller == null || !stack.contains(caller)) return;
        // A denial is sent as RESULT_CANCELED with no data, which Activity turns into empty
        // permission and result arrays, as for an interrupted request; on Android a Deny tap
        // reports each requested permission as PERMISSION_DENIED.
        Intent answer = allowed ? new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]) : null;
        java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(caller.activity, "@android:requestPermissions:", request,
                allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer, "ACTIVITY_RESULT");
    }

    private void pick(String path) throws Exception {
        if (external == null) throw new IllegalStateException("no system picker, camera or contacts screen is open");
        File file = new File(path).getAbsoluteFile();
        Uri output = external.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null && "content".equals(output.getScheme())) {
            // The camera writes where the app's FileProvider points it.
            try (java.io.OutputStream to = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), to);
            }
            answerExternal(Activity.RESULT_OK, new Intent().setData(output));
        } else if (output != null && output.getPath() != null) {
            Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            answerExternal(Activity.RESULT_OK, new Intent().setData(output));
        } else {
            answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
    }

    private static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** The notifications the app has posted, newest first, as the shade lists them. */
    private static android.service.notification.StatusBarNotification[] shade() {
        // The shade here is ordered by post time alone, whereas Android's shade also ranks
        // notifications by importance.
        android.service.notification.StatusBarNotification[] shade = shadowOf(notifications()).getActiveNotifications();
        java.util.Arrays.sort(shade, (x, y) -> Long.compare(y.getPostTime(), x.getPostTime()));
        return shade;
    }

    /** The camera sees TEXT as a QR code: the preview's next frame (NV21, the code black on white at its centre) goes to the app's scanner. */
    private void scan(String text) throws Exception {
        View scanner = previewCallback(root());
        if (scanner == null) throw new IllegalStateException("no camera preview is shown");
        Object wrapper = org.robolectric.util.ReflectionHelpers.getField(scanner, "mCameraWrapper");
        android.hardware.Camera camera = wrapper == null ? null : org.robolectric.util.ReflectionHelpers.getField(wrapper, "mCamera");
        if (camera == null) throw new IllegalStateException("the camera is not open");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 2;
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        }
        ((android.hardware.Camera.PreviewCallback) scanner).onPreviewFrame(frame, camera);
        out.println("scan: " + size.width + "x" + size.height + " frame with a QR code of " + text);
    }

    private static View previewCallback(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.hardware.Camera.PreviewCallback) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = previewCallback(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone gets a fix at LAT LNG: location on, GPS and network providers on, each with this last known location and an update to its listeners. */
    private void location(double lat, double lng) {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        for (String provider : new String[] {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            android.location.Location fix = new android.location.Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            // Accuracy is fixed at 5 m for GPS and 30 m for network, and both providers report the
            // same point and time, unlike real fixes.
            fix.setAccuracy(provider.equals(android.location.LocationManager.GPS_PROVIDER) ? 5 : 30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setLastKnownLocation(provider, fix);
            shadowOf(manager).simulateLocation(fix);
        }
        out.println("location: " + lat + "," + lng);
    }

    /** A picture or video taken with the phone: saved in the camera's folder and added to the gallery (MediaStore). */
    private void media(String path) throws Exception {
        File file = new File(path).getAbsoluteFile();
        // The phone's public folders lie under its external storage root, as DCIM/Camera does on a phone.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        File saved = new File(dir, file.getName());
        Files.copy(file.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        boolean video = java.util.Arrays.asList("mp4", "3gp", "webm", "mkv", "mov").contains(ext);
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        retriever.setDataSource(saved.getPath());
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.MediaColumns.DATA, saved.getPath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? (ext.equals("mov") ? "video/quicktime" : "video/" + ext) : "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        values.put(MediaStore.MediaColumns.WIDTH, retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        values.put(MediaStore.MediaColumns.HEIGHT, retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        if (video) values.put(MediaStore.Video.Media.DURATION, retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(
                video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        out.println("media: " + uri + " " + saved + " " + values.get(MediaStore.MediaColumns.WIDTH) + "x" + values.get(MediaStore.MediaColumns.HEIGHT));
    }

    private void answerExternal(int resultCode, Intent data) {
        Entry caller = externalCaller;
        int request = externalRequest;
        external = null;
        externalCaller = null;
        if (request >= 0 && caller != null && stack.contains(caller)) {
            shadowOf(caller.activity).callOnActivityResult(request, resultCode, data);
        }
    }

    // ---- what the person sees ----

    private Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** What shows in the open popup windows (drop-downs, suggestion lists, popup menus), each window's view. */
    private static List<View> popups() {
        Object windows = org.robolectric.util.ReflectionHelpers.callStaticMethod(
                org.robolectric.util.ReflectionHelpers.loadClass(DeviceStandIn.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> shown = new ArrayList<>();
        for (View v : org.robolectric.util.ReflectionHelpers.<List<View>>getField(windows, "mViews")) {
            if (v.getClass().getName().startsWith(android.widget.PopupWindow.class.getName() + "$") && v.isShown()) shown.add(v);
        }
        return shown;
    }

    private View root() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        if (stack.isEmpty()) throw new IllegalStateException("no activity is shown");
        return stack.peek().activity.getWindow().getDecorView();
    }

    private void screen() {
        if (external != null) {
            out.println("system: " + external.getAction() + (external.getType() != null ? " " + external.getType() : "")
                    + (external.getData() != null ? " " + external.getData() : "") + " (pick PATH answers it, allow grants a permission request, back cancels)");
        }
        out.println("activity: " + (stack.isEmpty() ? "(none)" : stack.peek().activity.getClass().getName()));
        for (View popup : popups()) {
            out.println("popup: (item popup N taps its list's row N)");
            print(popup, 1);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            out.println("dialog: " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView(), 1);
            out.println("under the dialog:");
        }
        if (!stack.isEmpty()) print(stack.peek().activity.getWindow().getDecorView(), 1);
    }

    private void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
        boolean show = name != null || (text != null && text.length() > 0) || (hint != null && hint.length() > 0)
                || v instanceof RecyclerView || v instanceof AdapterView;
        if (show) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < depth; i++) s.append("  ");
            s.append(name != null ? name : "-").append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) s.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            else if (hint != null && hint.length() > 0) s.append(" hint \"").append(hint).append('"');
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) s.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) s.append(" items=").append(((AdapterView<?>) v).getAdapter().getCount());
            if (v instanceof android.widget.SeekBar) s.append(" progress=").append(((android.widget.SeekBar) v).getProgress()).append('/').append(((android.widget.SeekBar) v).getMax());
            if (!v.isEnabled()) s.append(" disabled");
            if (v instanceof Checkable || v instanceof CompoundButton) s.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            if (v.isSelected()) s.append(" selected");
            out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), show ? depth + 1 : depth);
        }
    }

    private static boolean touchable(View v) {
        Object listeners = org.robolectric.util.ReflectionHelpers.getField(v, "mListenerInfo");
        return listeners != null && org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
    }

    /** A finger down at the view's centre, held MS milliseconds (the main looper runs meanwhile), then up. */
    private void touch(View v, long ms) throws InterruptedException {
        long down = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        if (ms > 100) settle(ms);
        long up = Math.max(android.os.SystemClock.uptimeMillis(), down + ms);
        e = android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** A view by id name, or by its text written in quotes: in an open popup first, then in the dialog or activity. */
    private View find(String key) {
        View v = null;
        List<View> roots = popups();
        roots.add(root());
        for (View root : roots) {
            v = key.startsWith("\"") ? byText(root, key.substring(1, key.length() - (key.endsWith("\"") ? 1 : 0))) : visibleById(root, id(key));
            if (v != null) break;
        }
        if (v == null) throw new IllegalArgumentException("nothing shown is " + key);
        return v;
    }

    private static View visibleById(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = visibleById(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (text.equalsIgnoreCase(((TextView) v).getText().toString()) || span(v, text) != null)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The ClickableSpan of a TextView's Spanned text that the text lies inside, or null. */
    private static android.text.style.ClickableSpan span(View v, String text) {
        CharSequence shown = ((TextView) v).getText();
        int at = shown.toString().toLowerCase().indexOf(text.toLowerCase());
        if (at < 0 || !(shown instanceof android.text.Spanned)) return null;
        android.text.Spanned spanned = (android.text.Spanned) shown;
        for (android.text.style.ClickableSpan link : spanned.getSpans(at, at + text.length(), android.text.style.ClickableSpan.class)) {
            if (spanned.getSpanStart(link) <= at && spanned.getSpanEnd(link) >= at + text.length()) return link;
        }
        return null;
    }

    private void item(List<String> a) {
        List<View> shown = popups();
        View list = a.get(1).equals("popup") && !shown.isEmpty() ? list(shown.get(shown.size() - 1)) : find(a.get(1));
        int n = Integer.parseInt(a.get(2));
        View item;
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(n);
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(n);
            if (holder == null) throw new IllegalArgumentException("no item " + n);
            item = holder.itemView;
        } else if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            item = av.getAdapter().getView(n, null, av);
            if (a.size() < 4) {
                av.performItemClick(item, n, av.getAdapter().getItemId(n));
                return;
            }
        } else {
            throw new IllegalArgumentException(a.get(1) + " is not a list");
        }
        View target = a.size() > 3 ? visibleById(item, id(a.get(3))) : item;
        if (target == null) throw new IllegalArgumentException("item " + n + " shows no " + a.get(3));
        target.performClick();
    }

    /** The first list shown in a view (an open popup's). */
    private static View list(View v) {
        if (v instanceof AdapterView || v instanceof RecyclerView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void png(String path) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream f = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        out.println("png: " + path + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') quoted = !quoted;
            if (ch == ' ' && !quoted) {
                if (w.length() > 0) words.add(w.toString());
                w.setLength(0);
            } else {
                w.append(ch);
            }
        }
        if (w.length() > 0) words.add(w.toString());
        return words;
    }
}
