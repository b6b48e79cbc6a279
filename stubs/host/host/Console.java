// The start: runs the app in Robolectric as a phone would and plays the Dart side (and the parts
// of the system a user would touch) from standard input, one command a line, printing what the
// app does toward the user or the Dart side. Stands in for the device, the Flutter engine and the
// Dart UI; none of it is app code.
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;

import app.alrora.korr.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephony;

import static org.robolectric.Shadows.shadowOf;

public final class Console {

    public interface Command {
        void run(String rest) throws Exception;
    }

    private static final Map<String, Command> COMMANDS = new HashMap<>();
    private static final List<Runnable> WATCHERS = new ArrayList<>();
    static final String[] EVENT_CHANNELS = {
        "app.alrora.korr/incall", "app.alrora.korr/call_log", "app.alrora.korr/call_route",
        "app.alrora.korr/sms_events"
    };

    private static ActivityController<MainActivity> main;
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static BinaryMessenger messenger;
    private static final Set<String> listening = new LinkedHashSet<>();
    private static final Map<String, Notification> shown = new HashMap<>();
    private static final Set<Object> seenAlarms = new java.util.HashSet<>();
    private static int startId;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void register(String word, Command command) {
        COMMANDS.put(word, command);
    }

    public static void addWatcher(Runnable watcher) {
        WATCHERS.add(watcher);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Reads commands until the end of input; called by ConsoleSession inside Robolectric. */
    static void run(BufferedReader in) throws Exception {
        BinaryMessenger.peer = new DartSide();
        ShadowAlarmManager.setAutoSchedule(true);
        installCore();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(app(), MainActivity.class));
        listening.addAll(Arrays.asList(EVENT_CHANNELS));
        startActivity(launcher);
        settle();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String word = line.split("\\s+", 2)[0];
            String rest = line.length() > word.length() ? line.substring(word.length()).trim() : "";
            Command command = COMMANDS.get(word);
            if (command == null) {
                print("unknown command " + word);
                continue;
            }
            try {
                command.run(rest);
            } catch (Exception e) {
                print("failed " + word + ": " + e);
            }
            settle();
        }
    }

    private static void installCore() {
        register("call", rest -> {
            String[] p = rest.split("\\s+", 3);
            final String channel = p[0];
            final String method = p[1];
            Object args = p.length > 2 ? parse(p[2]) : null;
            messenger.call(channel, method, args, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    print("reply " + channel + " " + method + " ok " + json(result));
                }

                @Override
                public void error(String code, String message, Object details) {
                    print("reply " + channel + " " + method + " error " + code + " " + message);
                }

                @Override
                public void notImplemented() {
                    print("reply " + channel + " " + method + " notImplemented");
                }
            });
        });
        register("listen", rest -> {
            listening.add(rest);
            if (!messenger.listen(rest, null)) print("no stream on " + rest);
        });
        register("unlisten", rest -> {
            listening.remove(rest);
            messenger.cancel(rest, null);
        });
        register("start", rest -> startActivity(intent(rest)));
        register("broadcast", rest -> app().sendBroadcast(intent(rest)));
        register("service", rest -> app().startService(intent(rest)));
        register("revoke", rest -> shadowOf(app()).denyPermissions(rest.split("\\s+")));
        register("role", rest -> {
            String pkg = app().getPackageName();
            RoleManager roles = app().getSystemService(RoleManager.class);
            switch (rest) {
                case "dialer":
                    shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
                    shadowOf(app().getSystemService(TelecomManager.class)).setDefaultDialerPackage(pkg);
                    break;
                case "sms":
                    shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);
                    ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
                    break;
                case "screening":
                    shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
                    break;
                default:
                    print("unknown role " + rest);
            }
        });
        register("tap", rest -> {
            String[] p = rest.split("\\s+", 2);
            Notification n = shown.get(p[0]);
            if (n == null) {
                print("no notification " + p[0]);
                return;
            }
            PendingIntent target = n.contentIntent;
            if (p.length > 1 && n.actions != null) {
                target = null;
                for (Notification.Action a : n.actions) {
                    if (p[1].equalsIgnoreCase(String.valueOf(a.title))) target = a.actionIntent;
                }
            }
            if (target == null) print("nothing to tap on " + rest);
            else target.send();
        });
        register("wait", rest -> {
            long left = Long.parseLong(rest);
            while (left > 0) {
                long step = Math.min(50, left);
                Thread.sleep(step);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                settle();
                left -= step;
            }
        });
        ConsoleSession.installHelpers();
    }

    /** Plays the system until nothing more happens: runs the main looper, starts what was started. */
    static void settle() {
        // Runs at most 20 rounds: anything still being started or stopped after the twentieth
        // round waits for the next settle, whereas a device would keep running it.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            ShadowApplication shadowApp = shadowOf(app());
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                startActivity(next);
                more = true;
            }
            while ((next = shadowApp.getNextStartedService()) != null) {
                startService(next);
                more = true;
            }
            while ((next = shadowApp.getNextStoppedService()) != null) {
                stopService(next.getComponent() != null ? next.getComponent().getClassName() : "");
                more = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                Service service = (Service) services.get(name).get();
                if (shadowOf(service).isStoppedBySelf()) {
                    stopService(name);
                    more = true;
                }
            }
            for (Runnable watcher : WATCHERS) watcher.run();
            if (!more) break;
        }
        rebindMessenger();
        printNotifications();
        printAlarms();
    }

    private static void startActivity(Intent intent) {
        String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        print("activity " + intent.toUri(0) + (asked != null ? " asks " + Arrays.toString(asked) : ""));
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            // An intent that resolves to no activity, or to an activity of another package, is
            // only printed and then dropped; a phone would open the other app's activity.
            if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) return;
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        // An explicit component in another package is likewise only printed and never started,
        // unlike on a device.
        if (!app().getPackageName().equals(component.getPackageName())) return;
        if (component.getClassName().equals(MainActivity.class.getName())) {
            if (main != null && !main.get().isDestroyed()) {
                // As on a phone: a resumed activity is paused around onNewIntent.
                boolean resumed = main.get().isResumed();
                if (resumed) main.pause();
                main.newIntent(intent);
                if (resumed) main.resume();
            } else {
                main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            }
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (controller.get().isFinishing()) controller.destroy();
        } catch (ClassNotFoundException e) {
            print("no activity " + component.getClassName());
        }
    }

    private static void startService(Intent intent) {
        print("service " + intent.toUri(0));
        ComponentName component = intent.getComponent();
        // A service intent without a component, or one aimed at another package, is only printed
        // and never started, unlike on a device where the other package's service would run.
        if (component == null || !app().getPackageName().equals(component.getPackageName())) return;
        String name = component.getClassName();
        try {
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(cls, intent).create();
                services.put(name, controller);
            }
            // A single counter is shared by all services, so one service's start ids still rise
            // but can skip numbers, whereas Android counts start ids per service.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            print("no service " + name);
        }
    }

    private static void stopService(String name) {
        ServiceController<?> controller = services.remove(name);
        if (controller == null) return;
        print("stopped " + name);
        controller.destroy();
    }

    /** A new MainActivity brings a new engine: the Dart side listens again on it. */
    private static void rebindMessenger() {
        MainActivity activity = main != null ? main.get() : null;
        if (activity == null || activity.getFlutterEngine() == null) return;
        BinaryMessenger current = activity.getFlutterEngine().getDartExecutor();
        if (current == messenger) return;
        messenger = current;
        for (String channel : listening) messenger.listen(channel, null);
    }

    private static void printNotifications() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        Map<String, Notification> now = new LinkedHashMap<>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            now.put(sbn.getTag() == null ? String.valueOf(sbn.getId()) : sbn.getTag() + ":" + sbn.getId(),
                sbn.getNotification());
        }
        for (Map.Entry<String, Notification> e : now.entrySet()) {
            if (shown.get(e.getKey()) == e.getValue()) continue;
            Notification n = e.getValue();
            StringBuilder line = new StringBuilder("notify ").append(e.getKey()).append(' ')
                .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null && n.actions.length > 0) {
                line.append(" [actions:");
                for (Notification.Action a : n.actions) line.append(' ').append(a.title);
                line.append(']');
            }
            if (n.fullScreenIntent != null) line.append(" [fullscreen]");
            print(line.toString());
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) print("cancel " + key);
        }
        shown.clear();
        shown.putAll(now);
    }

    private static void printAlarms() {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (!seenAlarms.add(alarm)) continue;
            Intent saved = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            long in = alarm.triggerAtTime - (alarm.type == AlarmManager.RTC_WAKEUP || alarm.type == AlarmManager.RTC
                ? ShadowSystem.currentTimeMillis() : android.os.SystemClock.elapsedRealtime());
            print("alarm +" + in + "ms " + (saved != null ? saved.toUri(0) : ""));
        }
    }

    /** The activity the console launched, for helpers that act on it. */
    public static MainActivity activity() {
        return main != null ? main.get() : null;
    }

    /** JSON as the Dart side's decoder would give it to Java: maps, lists and boxed values. */
    public static Object parse(String text) throws Exception {
        return toJava(new JSONTokener(text).nextValue());
    }

    private static Object toJava(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(toJava(a.get(i)));
            return list;
        }
        return value;
    }

    public static String json(Object value) {
        if (value == null) return "null";
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
        return String.valueOf(wrapped);
    }

    /** {"component","action","data","type","flags","extras"}; {"long":N} in extras is a long. */
    @SuppressWarnings("unchecked")
    public static Intent intent(String text) throws Exception {
        Map<String, Object> spec = (Map<String, Object>) parse(text);
        Intent intent = new Intent();
        String component = (String) spec.get("component");
        if (component != null) {
            intent.setClassName(app(), component.contains(".") ? component : "app.alrora.korr." + component);
        }
        if (spec.get("action") != null) intent.setAction((String) spec.get("action"));
        Uri data = spec.get("data") != null ? Uri.parse((String) spec.get("data")) : null;
        intent.setDataAndType(data, (String) spec.get("type"));
        if (spec.get("flags") != null) intent.addFlags(((Number) spec.get("flags")).intValue());
        Map<String, Object> extras = (Map<String, Object>) spec.get("extras");
        if (extras != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Map && ((Map<?, ?>) v).containsKey("long")) {
                    bundle.putLong(e.getKey(), ((Number) ((Map<?, ?>) v).get("long")).longValue());
                } else if (v instanceof Integer) {
                    bundle.putInt(e.getKey(), (Integer) v);
                } else if (v instanceof Long) {
                    bundle.putLong(e.getKey(), (Long) v);
                } else if (v instanceof Boolean) {
                    bundle.putBoolean(e.getKey(), (Boolean) v);
                } else if (v instanceof Double) {
                    bundle.putDouble(e.getKey(), (Double) v);
                } else if (v != null) {
                    bundle.putString(e.getKey(), String.valueOf(v));
                }
            }
            intent.putExtras(bundle);
        }
        return intent;
    }

    /** The Dart side: prints what the app sends it. */
    private static final class DartSide implements BinaryMessenger.DartPeer {
        /**
         * The callback is never called, so a method call the app makes toward Dart gets no
         * success, error or notImplemented here; under a Flutter engine the Dart side would answer
         * each call, with notImplemented when nothing handles it.
         */
        @Override
        public void invoke(String channel, String method, Object arguments, MethodChannel.Result callback) {
            print("invoke " + channel + " " + method + " " + json(arguments));
        }

        @Override
        public void event(String channel, Object event) {
            print("event " + channel + " " + json(event));
        }

        @Override
        public void eventError(String channel, String code, String message, Object details) {
            print("event " + channel + " error " + code + " " + message);
        }

        @Override
        public void endOfStream(String channel) {
            print("event " + channel + " end");
        }
    }
}
