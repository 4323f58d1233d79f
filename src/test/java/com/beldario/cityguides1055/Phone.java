/*
 * Stands in for the Android system around the app in Robolectric tests. Activities live in stack
 * as ActivityControllers, with the last one on top. A test makes the app act and then calls run(),
 * which repeatedly idles the main looper and serves what the app asked for meanwhile. That means
 * starting activities and services, closing finished activities and passing their results back,
 * granting permissions, completing downloads and printing new dialogs. Each step reports whether
 * it changed anything, which restarts the quiet count, and run() ends after twenty quiet rounds.
 * Every screen and event is printed to out.
 */
package com.beldario.cityguides1055;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone around the app under Robolectric, for the start command and the tests: it starts the
 * activities and services the app asks for, lets the user grant the permissions asked, lets the
 * download service fetch what the app enqueued (from the stub server) and lets time pass, and
 * prints what each screen shows.
 */
public class Phone {

    /**
     * The Robolectric application, through which every intent, service and system service of the
     * app passes.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stack is ordered bottom first. start() pushes onto it, while closeFinished() and
     * CLEAR_TASK starts remove from it.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public PrintStream out = System.out;
    /**
     * An activity's last permission request stays readable after it is answered, so this set keeps
     * that request from being granted again on later rounds.
     */
    private final Set<Object> answered = new HashSet<>();
    /**
     * This set lets each enqueued download id be fetched and broadcast only once, however many
     * rounds see it.
     */
    private final Set<Long> downloaded = new HashSet<>();
    // intents started for a result -> the activity on top when it asked; activity -> its intent
    private final java.util.Map<Intent, Activity> asking = new java.util.IdentityHashMap<>();
    /**
     * Maps each activity to the intent that started it. On close, that intent leads through asking
     * to the caller awaiting a result.
     */
    private final java.util.Map<Activity, Intent> startedFor = new java.util.HashMap<>();
    /**
     * Index into ShadowDialog's shown dialogs where showDialogs resumes, so each dialog is looked
     * at only once.
     */
    private int dialogsShown;
    /** While true the phone has no connection: its download service fails each download. */
    public boolean offline;

    public Phone() {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        downloads.applicationInfo.enabled = true;
        // Installs an enabled download provider package, so the package manager reports the
        // download service as present.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // a phone's download ids start at 1; Robolectric's start at 0, which the app reads as "none"
        DownloadManager manager = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        // Enqueuing then removing a request uses up one id without leaving anything for
        // completeDownloads to fetch.
        manager.remove(manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://localhost/"))));
        // the system binds the app's RoboSpice services when the app asks for them
        for (Class<? extends Service> cls : List.of(com.beldario.cityguides1055.network.JsonSpiceService.class,
                com.beldario.cityguides1055.network.address_search.AddressYandexSearchService.class,
                com.beldario.cityguides1055.network.address_search.AddressBingSearchService.class)) {
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            // Each service is created once and its binder registered for that intent, so a bind to
            // it connects to this instance without Phone starting the service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new android.content.ComponentName(app, cls), service.onBind(intent));
        }
    }

    public Activity launch(Class<? extends Activity> launcher) {
        // The intent carries MAIN and LAUNCHER as a home-screen tap would. The screen returned is
        // whatever is on top after running, which may not be launcher.
        start(new Intent(app, launcher).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        run();
        return top();
    }

    /** The user presses Back: the screen on top closes. */
    public Activity back() {
        // finish() only marks the screen. run() lets closeFinished remove it, return its result
        // and resume the screen below.
        top().finish();
        run();
        return top();
    }

    /** The phone is at this place: its last known position, handed to the app's listeners too. */
    public void isAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time, so it reads as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public Activity top() {
        // Returns null when no screen is open, for example after back() closes the last one.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app until nothing more happens for a while (about two seconds of its time). */
    public void run() {
        // A 60-second wall-clock cap ends run() even when the app never settles.
        long end = System.currentTimeMillis() + 60000;
        // Each round moves the main looper 100 ms of app time, so twenty quiet rounds in a row
        // come to about two seconds.
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = false;
            Intent intent;
            // Drains every activity start queued on the application this round, in the order they
            // were asked for.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy |= start(intent);
            }
            // Drains queued service starts the same way. An intent naming no service class counts
            // as no work.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy |= startService(intent);
            }
            // The non-short-circuit | runs every step each round, even after an earlier step
            // already reported work.
            busy |= closeFinished() | grantPermissions() | completeDownloads() | showDialogs();
            if (busy) {
                quiet = 0;
            } else {
                // Background work holds the quiet count instead of resetting it, so a pending
                // AsyncTask delays the end but keeps the quiet rounds already counted.
                quiet += backgroundBusy() ? 0 : 1;
                // idleFor moves only the main looper's clock, so this real sleep is what gives
                // background threads time to finish.
                sleep(50);
            }
        }
    }

    /** True while an AsyncTask or a background looper (an IntentService's, say) is still working. */
    private static boolean backgroundBusy() {
        // getActiveCount comes from ThreadPoolExecutor, which is why AsyncTask's pool is cast to
        // it.
        if (((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            // The main looper is left out because run() idles it itself.
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return false;
    }

    private boolean start(Intent intent) {
        Class<? extends Activity> cls = classOf(intent, Activity.class);
        // Implicit intents, and classes that are absent or not activities, are printed and
        // dropped. A browser or store intent therefore never stops the run, and it counts as no
        // work.
        if (cls == null) {
            out.println("-> outside the app: " + intent);
            return false;
        }
        // a new task clears the old one: its top is running, the ones below are stopped already
        for (boolean top = true; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.get().finish();
            // The leaving screen's last contents are printed before it is destroyed.
            describe(controller.get());
            (top ? controller.pause().stop() : controller).destroy();
            out.println("<- " + controller.get().getClass().getSimpleName() + " closed");
        }
        Activity below = top();
        // A finishing top is left alone, because closeFinished will pause, stop and destroy it.
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ShadowActivity.IntentForResult request;
        // Drains every start the screen below made. Plain startActivity is recorded with code -1,
        // so only real for-result requests are kept for routing the answer back.
        while (below != null && (request = shadowOf(below).getNextStartedActivityForResult()) != null) {
            if (request.requestCode >= 0) {
                asking.put(request.intent, below);
            }
        }
        // setup() takes the new activity through create, start, resume and visible, so it is
        // running on top when the round continues.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // Keyed by the new activity, so closeFinished can later find this intent.
        startedFor.put(top(), intent);
        out.println("-> " + cls.getSimpleName() + " started");
        return true;
    }

    private boolean startService(Intent intent) {
        Class<? extends Service> cls = classOf(intent, Service.class);
        if (cls == null) {
            return false;
        }
        // Each start builds a fresh service instance and delivers one start command with id 1. The
        // instance is not destroyed afterwards.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        out.println("-> service " + cls.getSimpleName() + " started");
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        // An intent without a component names no class to build.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // A class that exists but is not a subtype of type also gives null, so the caller
            // drops the intent.
            return type.isAssignableFrom(cls) ? (Class<? extends T>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean closeFinished() {
        boolean changed = false;
        // Walks from the top down, so removing index i does not shift the entries still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                describe(controller.get());
                Intent asked = startedFor.remove(controller.get());
                // Only activities started for a result have a caller. Removing both entries means
                // a result is delivered at most once.
                Activity caller = asked == null ? null : asking.remove(asked);
                // A caller already destroyed, for example by a CLEAR_TASK start, gets no result.
                if (caller != null && !caller.isDestroyed()) {
                    // the phone hands the result back to the activity that asked for it
                    shadowOf(caller).receiveResult(asked, shadowOf(controller.get()).getResultCode(),
                            shadowOf(controller.get()).getResultIntent());
                }
                controller.pause().stop().destroy();
                stack.remove(i);
                out.println("<- " + controller.get().getClass().getSimpleName() + " closed");
                changed = true;
            }
        }
        if (changed && top() != null) {
            // After any close, the screen then on top is started and resumed once, after all of
            // this round's closes.
            stack.get(stack.size() - 1).start().resume();
        }
        return changed;
    }

    private boolean grantPermissions() {
        boolean granted = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            // add returns false for a request seen before, so each request is granted and reported
            // once.
            if (request != null && answered.add(request)) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every
                // permission is reported as granted.
                int[] results = new int[request.requestedPermissions.length];
                // The callback is called directly, as the system would call it after the user
                // answers.
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                out.println("-> user grants " + String.join(", ", request.requestedPermissions));
                granted = true;
            }
        }
        return granted;
    }

    /** The download service: fetches each request the app enqueued and tells it it is done. */
    public boolean completeDownloads() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        boolean any = false;
        // Scans ids from 0 up until as many requests as the shadow holds have been seen, with 1000
        // as a cap. Missing ids are skipped without counting, so with one request at id 1, id 0 is
        // skipped, id 1 is found and the scan stops.
        for (long id = 0, found = 0; found < manager.getRequestCount() && id < 1000; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null) {
                continue;
            }
            found++;
            // An id handled in an earlier round is counted but not fetched again.
            if (!downloaded.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            // The file goes to the destination the app set on its request.
            File file = new File(shadow.getDestination().getPath());
            if (offline) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
                out.println("-> download service: " + shadow.getUri() + " failed: no connection");
            } else
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                // Missing folders are created first, so the FileOutputStream can open the
                // destination.
                file.getParentFile().mkdirs();
                try (OutputStream fileOut = new FileOutputStream(file)) {
                    in.transferTo(fileOut);
                }
                // Setting both the total size and bytes so far to the file length makes a progress
                // query read the download as complete.
                shadow.setTotalSize(file.length());
                shadow.setBytesSoFar(file.length());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                out.println("-> download service: " + shadow.getUri() + " saved (" + file.length() + " bytes)");
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
                out.println("-> download service: " + shadow.getUri() + " failed: " + e);
            }
            // The completion broadcast goes out for failures too. The app's receiver tells the
            // outcomes apart by status.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            any = true;
        }
        return any;
    }

    private boolean showDialogs() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        boolean any = false;
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            // Only a dialog still showing with a window is printed. The index still moves past one
            // already dismissed, so it is never printed later.
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "   ");
                any = true;
            }
        }
        return any;
    }

    /** The user presses the positive button of the dialog on top, if one shows; true if pressed. */
    public boolean pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, so a non-alert dialog, or one already closed,
        // means nothing is pressed.
        if (!(dialog instanceof android.app.AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        android.widget.Button ok = ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        out.println("-> user presses " + ok.getText());
        ok.performClick();
        // run() lets the click's effects, such as a screen start, settle before returning.
        run();
        return true;
    }

    public void describe(Activity activity) {
        out.println("== " + activity.getClass().getSimpleName() + " | title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "   ");
    }

    /** Prints the visible texts of a view tree, and the rows of its lists. */
    public void print(View view, String indent) {
        // A view that is not visible hides its whole subtree, so nothing under it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print. Inner line breaks
        // become spaces, keeping one line per view.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.println(indent + text.toString().trim().replace('\n', ' '));
            }
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount() && i < 40; i++) {
                List<String> texts = new ArrayList<>();
                // Each row view is built fresh, with no recycled view, and its texts are joined. A
                // row holding "Museum" and "2 km" prints as "row 1: Museum | 2 km".
                collect(adapter.getView(i, null, (ViewGroup) view), texts);
                out.println(indent + "row " + (i + 1) + ": " + String.join(" | ", texts));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void collect(View view, List<String> texts) {
        // Unlike print, collect ignores visibility, so hidden texts inside a row are listed too.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void describeAll() {
        for (ActivityController<? extends Activity> controller : stack) {
            // Screens print bottom first, so the current screen comes last.
            describe(controller.get());
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a caller can still see it. The run loop itself
            // does not check it.
            Thread.currentThread().interrupt();
        }
    }
}
