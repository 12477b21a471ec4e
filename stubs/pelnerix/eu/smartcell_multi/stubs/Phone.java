// Stand-in: the phone. It runs the app in Robolectric from its launcher MainActivity, with
// Bluetooth on and stand-in sensors paired, and works its screens as a person would: taps, long
// taps, swipes, menu items, typing, spinner and list picks, dialog buttons, Back and the passing of time.
// Run as the README's start command, it reads one command a line on standard input and prints
// what the screen shows after each; the tests drive the same methods.
package pelnerix.eu.smartcell_multi.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

import pelnerix.eu.smartcell_multi.MainActivity;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    /** A screen on the stack: one of the app's activities, or an outside one (intent only). */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode = -1;
    }

    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private Toast seenToast;

    /** Pairs the default devices: two force cells, a torque cell and a device that is no sensor. */
    public static void pairDefaults() {
        StandInSensor.pair("SLC [RD] 1001", "00:11:22:33:10:01", "F", "N", 1000f);
        StandInSensor.pair("SLC [BE] 1002", "00:11:22:33:10:02", "F", "N", 1000f);
        StandInSensor.pair("SLC [GN] 2001", "00:11:22:33:20:01", "M", "Nm", 100f);
        StandInSensor.pair("Headset 7", "00:11:22:33:70:07", null, null, 0f);
    }

    /** Pairs a device given as NAME,ADDRESS[,TYPE,UNIT,RANGE[,CHANNELS]], as --sensors does. */
    public static void pair(String spec) {
        String[] p = spec.split(",");
        StandInSensor.pair(p[0], p[1], p.length > 2 ? p[2] : null, p.length > 3 ? p[3] : null,
                p.length > 4 ? Float.parseFloat(p[4]) : 0f);
        if (p.length > 5) StandInSensor.at(p[1]).channels = Integer.parseInt(p[5]);
    }

    /** Switches Bluetooth on and opens the launcher screen. */
    public Phone() {
        start();
    }

    /** The app's process ends (its links drop with it) and the app is started again. */
    public void restart() {
        while (!stack.isEmpty()) {
            Screen s = stack.pop();
            // Unlike a real process end, static fields of the app's classes keep their values
            // here; start clears only LocalBroadcastManager's instance, and the sensor links are
            // dropped.
            if (s.controller != null) s.controller.pause().stop().destroy();
        }
        StandInSensor.dropLinks();
        start();
    }

    private void start() {
        // Spinners select as on a phone (after layout, never at position -1), not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // A new process: LocalBroadcastManager keeps no receiver of an earlier run.
        try {
            Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The person allowed the app's permissions when it first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth(true);
        Screen s = new Screen();
        s.controller = Robolectric.buildActivity(MainActivity.class).setup();
        s.activity = s.controller.get();
        stack.push(s);
        pass(100);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity;
    }

    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    // ---- time ----

    /** Lets ms pass for the sensors (real time) and for the app's timers (the looper's clock). */
    public void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Time passes in real sleeps of at most 10 ms, and the main looper is moved on by the
            // planned step rather than by the time the sleep really took, so the app's timers can
            // run behind the wall clock.
            long step = Math.max(0, Math.min(10, end - System.currentTimeMillis()));
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            settle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs what is due on the main thread and brings started or finished screens about. */
    public void settle() {
        // At most 50 rounds: a longer chain of screens started or finished in one go stays half
        // done until the next settle, which a phone does not do.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Screen top = stack.peek();
            if (top == null) return;
            if (top.activity != null && top.activity.isFinishing()) {
                ShadowActivity sa = shadowOf(top.activity);
                finish(sa.getResultCode(), sa.getResultIntent());
                continue;
            }
            Activity from = top.activity != null ? top.activity : lastActivity();
            if (from == null) return;
            ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null) return;
            open(started.intent, started.requestCode);
        }
    }

    private Activity lastActivity() {
        for (Screen s : stack) if (s.activity != null) return s.activity;
        return null;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Screen caller = stack.peek();
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        // An intent without a component class starts nothing here; it only lies on the stack as an
        // outside screen, and the caller is neither paused nor stopped, unlike Android, where
        // another app's screen would cover it.
        if (intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                if (caller.controller != null) caller.controller.pause();
                s.controller = Robolectric.buildActivity(cls, intent).setup();
                s.activity = s.controller.get();
                // A floating window (a dialog) leaves the screen under it in sight: only paused.
                if (caller.controller != null && !s.activity.getWindow().isFloating()) caller.controller.stop();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        stack.push(s);
    }

    /**
     * Closes the top screen and hands its result to the screen below, as Android does: restarted
     * if it was stopped, only resumed if a floating window covered it.
     */
    private void finish(int resultCode, Intent data) {
        Screen s = stack.pop();
        boolean floating = s.activity != null && s.activity.getWindow().isFloating();
        if (s.controller != null) s.controller.pause().stop().destroy();
        Screen caller = stack.peek();
        if (caller == null || caller.controller == null) return;
        if (!floating) caller.controller.restart();
        if (s.requestCode >= 0) shadowOf(caller.activity).callOnActivityResult(s.requestCode, resultCode, data);
        caller.controller.resume();
    }

    // ---- finding views ----

    /** A view by id; "N:id" is the view inside tile N (11 is the sum tile). */
    public View view(String id) {
        View root = window().getDecorView();
        String name = id;
        int colon = id.indexOf(':');
        if (colon > 0 && top() instanceof FragmentActivity) {
            Fragment f = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(id.substring(0, colon));
            if (f == null || f.getView() == null) throw new IllegalArgumentException("no tile " + id.substring(0, colon));
            root = f.getView();
            name = id.substring(colon + 1);
        }
        int res = idOf(name);
        View v = root.getId() == res ? root : root.findViewById(res);
        if (v == null) throw new IllegalArgumentException("no view " + id);
        return v;
    }

    private Window window() {
        Dialog d = dialog();
        if (d != null) return d.getWindow();
        if (top() == null) throw new IllegalStateException("no screen of the app is open");
        return top().getWindow();
    }

    private int idOf(String name) {
        Activity a = top() != null ? top() : lastActivity();
        int res = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (res == 0) res = a.getResources().getIdentifier(name, "id", "android");
        if (res == 0) throw new IllegalArgumentException("unknown id " + name);
        return res;
    }

    private String nameOf(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    // ---- acting ----

    public void tap(String id) {
        View v = view(id);
        if (!v.isEnabled()) throw new IllegalStateException(id + " is disabled");
        v.performClick();
        settle();
    }

    public void longtap(String id) {
        view(id).performLongClick();
        settle();
    }

    /** A quick horizontal swipe across the view; dx > 0 moves the finger to the right. */
    public void swipe(String id, int dx) {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        float x = dx > 0 ? 10 : 10 - dx;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
        settle();
    }

    public void type(String id, String text) {
        ((TextView) view(id)).setText(text);
        settle();
    }

    public void check(String id) {
        view(id).performClick();
        settle();
    }

    /** The row of a Spinner or list whose text is the given one (or whose first line is). */
    public void pick(String id, String text) {
        AdapterView<?> list = (AdapterView<?>) view(id);
        for (int i = 0; i < list.getCount(); i++) {
            String row = String.valueOf(list.getItemAtPosition(i));
            if (row.equals(text) || row.split("\n")[0].equals(text)) {
                if (list instanceof ListView) {
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                } else {
                    list.setSelection(i);
                }
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no row " + text + " in " + id);
    }

    /** The app's options menu, as the action bar holds it. */
    public Menu menu() {
        Activity a = top();
        // The menu is the first non-null Menu field of the activity or of a superclass below
        // Activity, not the one an action bar holds; an activity that keeps no such field has no
        // menu here, and menu(String) then throws.
        for (Class<?> c = a.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Menu.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        Menu m = (Menu) f.get(a);
                        if (m != null) return m;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    public void menu(String id) {
        Menu m = menu();
        // onPrepareOptionsMenu runs before each pick, and the item goes straight to
        // onMenuItemSelected without any menu being opened.
        if (m != null) top().onPrepareOptionsMenu(m);
        MenuItem item = m == null ? null : m.findItem(idOf(id));
        if (item == null || !item.isVisible()) throw new IllegalStateException("no menu item " + id);
        if (!item.isEnabled()) throw new IllegalStateException(id + " is disabled");
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    /** Presses the button of the open dialog, or answers an outside request, by its label. */
    public void dialog(String label) {
        Screen top = stack.peek();
        if (top.activity == null) {
            // An outside request is answered with no system screen: only Allow, in any case,
            // counts as yes, and only a Bluetooth enable request has an effect beyond the result
            // code.
            boolean allow = label.equalsIgnoreCase("Allow");
            if (allow && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(top.intent.getAction())) bluetooth(true);
            finish(allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            settle();
            return;
        }
        Dialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog");
        for (int which : new int[]{-1, -2, -3}) {
            View b = button(d, which);
            if (b != null && b.isShown() && ((TextView) b).getText().toString().equalsIgnoreCase(label)) {
                b.performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    private static View button(Dialog d, int which) {
        if (d instanceof android.app.AlertDialog) return ((android.app.AlertDialog) d).getButton(which);
        if (d instanceof android.support.v7.app.AlertDialog) return ((android.support.v7.app.AlertDialog) d).getButton(which);
        return null;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public void back() {
        Screen top = stack.peek();
        if (dialog() != null) dialog().cancel();
        else if (top.activity == null) finish(Activity.RESULT_CANCELED, null);
        else top.activity.onBackPressed();
        settle();
    }

    /** The text of the newest toast, a plain or a custom one. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() != null) {
            TextView tv = findText(t.getView());
            return tv == null ? "" : tv.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static TextView findText(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    // ---- showing ----

    /** What the screen shows: its name, each visible view by id, the dialog and a new toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Screen top = stack.peek();
        if (top == null) return "(the app is closed)\n";
        if (top.activity == null) {
            sb.append("== outside screen: ").append(top.intent.getAction());
            if (top.intent.getData() != null) sb.append(' ').append(top.intent.getData());
            if (top.intent.getType() != null) sb.append(' ').append(top.intent.getType());
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(top.intent.getAction()))
                sb.append("\n   An app wants to turn on Bluetooth.  [Deny] [Allow]");
            sb.append('\n');
        } else {
            sb.append("== ").append(top.activity.getClass().getSimpleName());
            if (top.activity.getTitle() != null) sb.append(" \"").append(top.activity.getTitle()).append('"');
            sb.append('\n');
            dump(top.activity.getWindow().getDecorView(), "", sb);
            Menu m = menu();
            if (m != null) {
                top.activity.onPrepareOptionsMenu(m);
                sb.append("menu:");
                for (int i = 0; i < m.size(); i++) {
                    MenuItem it = m.getItem(i);
                    if (!it.isVisible()) continue;
                    sb.append(' ').append(nameOf(top.activity, it.getItemId())).append(" \"").append(it.getTitle()).append('"');
                    if (!it.isEnabled()) sb.append(" (disabled)");
                }
                sb.append('\n');
            }
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog:");
            TextView msg = d.findViewById(android.R.id.message);
            if (msg != null && msg.isShown()) sb.append(" \"").append(msg.getText()).append('"');
            for (int which : new int[]{-1, -2, -3}) {
                View b = button(d, which);
                if (b != null && b.isShown()) sb.append(" [").append(((TextView) b).getText()).append(']');
            }
            sb.append('\n');
            dump(d.getWindow().getDecorView(), "", sb);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != seenToast) {
            sb.append("toast: \"").append(toast()).append("\"\n");
            seenToast = t;
        }
        return sb.toString();
    }

    private static String nameOf(Activity a, int id) {
        try {
            return a.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private void dump(View v, String prefix, StringBuilder sb) {
        if (!v.isShown()) return;
        if (top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                if (f.getView() == v && f.getTag() != null) prefix = f.getTag() + ":";
            }
        }
        String name = v.getId() != View.NO_ID ? nameOf(v) : null;
        if (name != null && !name.startsWith("action_bar") && !name.equals("content") && !name.startsWith("decor")) {
            String state = state(v);
            if (state != null) sb.append(prefix).append(name).append(": ").append(state)
                    .append(v.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), prefix, sb);
        }
    }

    private static String state(View v) {
        if (v instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) v;
            if (a instanceof ListView) {
                StringBuilder rows = new StringBuilder();
                for (int i = 0; i < a.getCount(); i++)
                    rows.append(i == 0 ? "" : " | ").append(String.valueOf(a.getItemAtPosition(i)).replace('\n', ' '));
                return "[" + rows + "]";
            }
            return "\"" + a.getSelectedItem() + "\"";
        }
        if (v instanceof CompoundButton)
            return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + "\"" + ((TextView) v).getText() + "\"";
        if (v instanceof TextView) return "\"" + ((TextView) v).getText() + "\"";
        if (v instanceof ImageView) return "image " + drawableName(v, ((ImageView) v).getDrawable());
        if (v.getBackground() instanceof GradientDrawable)
            return "frame " + String.format("#%08X", shadowOf((GradientDrawable) v.getBackground()).getStrokeColor());
        if (v.getClass().getName().startsWith("com.jjoe64.graphview"))
            return "graph, " + ((com.jjoe64.graphview.GraphView) v).getSeries().size() + " curves, " + shown((com.jjoe64.graphview.GraphView) v) + " shown";
        return null;
    }

    /** The curves drawn in a visible colour. */
    private static int shown(com.jjoe64.graphview.GraphView g) {
        int n = 0;
        for (com.jjoe64.graphview.series.Series<?> c : g.getSeries()) if (!c.isEmpty() && Color.alpha(c.getColor()) > 0) n++;
        return n;
    }

    private static String drawableName(View v, Drawable d) {
        if (d == null) return "none";
        int res = shadowOf(d).getCreatedFromResId();
        if (res <= 0) return d.getClass().getSimpleName();
        try {
            return v.getResources().getResourceEntryName(res);
        } catch (RuntimeException e) {
            return String.valueOf(res);
        }
    }

    // ---- the start command ----

    /** Carries out one command line; returns false on quit. */
    public boolean command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "": case "screen": break;
            case "tap": tap(arg); break;
            case "longtap": longtap(arg); break;
            case "menu": menu(arg); break;
            case "type": type(arg, rest); break;
            case "swipe": swipe(arg, rest.equals("left") ? -300 : 300); break;
            case "pick": pick(arg, rest); break;
            case "check": check(arg); break;
            case "dialog": dialog(line.trim().substring(6).trim()); break;
            case "back": back(); break;
            case "wait": pass(Long.parseLong(arg)); break;
            case "load": sensor(line).setLoad(Float.parseFloat(lastWord(line))); settle(); break;
            case "battery": sensor(line).setBattery(Integer.parseInt(lastWord(line))); settle(); break;
            case "bluetooth": bluetooth(arg.equals("on")); settle(); break;
            case "quit": return false;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
        return true;
    }

    private static String lastWord(String line) {
        String t = line.trim();
        return t.substring(t.lastIndexOf(' ') + 1);
    }

    /** The sensor named between the command and its last word (names may hold spaces). */
    private static StandInSensor sensor(String line) {
        String t = line.trim();
        String name = t.substring(t.indexOf(' ') + 1, t.lastIndexOf(' ')).trim();
        StandInSensor s = StandInSensor.get(name);
        if (s == null) throw new IllegalArgumentException("no sensor " + name);
        return s;
    }

    /** Runs the session inside Robolectric, which JUnit starts. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            StandInSensor.reset();
            String others = System.getProperty("phone.sensors", "");
            if (others.isEmpty()) pairDefaults();
            else for (String spec : others.split(";")) pair(spec);
            Phone phone = new Phone();
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("> " + line);
                try {
                    if (!phone.command(line)) break;
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
                System.out.print(phone.screen());
                System.out.flush();
            }
        }
    }

    /**
     * The start command. Option --sensors "NAME,ADDRESS,TYPE,UNIT,RANGE[,CHANNELS];..." pairs other
     * devices in place of the defaults (a device without TYPE is no sensor).
     */
    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--sensors")) System.setProperty("phone.sensors", args[i + 1]);
        }
        Result r = new JUnitCore().run(Session.class);
        if (!r.wasSuccessful()) r.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
