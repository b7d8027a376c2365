/*
 * A base for Robolectric tests. It starts a fresh Backend before each test, closes it afterwards,
 * and tracks every activity opened through launch so that teardown can finish them. runUntil joins
 * the app's background threads with the paused main looper by advancing the looper in small steps
 * until a condition holds. register and startMain repeat the app's own start path: they mark the
 * licence as accepted, launch Splash, take the Intent Splash starts, and launch Main with it. The
 * remaining helpers find Main's list, rows and dialogs, and idle the main looper after a click so
 * that the work it posted runs before the test goes on.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solnovan.android.activity.Main;
import com.solnovan.android.activity.Splash;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Starts the backend stand-in for each test and joins the app's screens as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Backend backend;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopAll() {
        while (!controllers.isEmpty()) close(controllers.remove(controllers.size() - 1));
        backend.close();
    }

    /**
     * It returns true so that it can serve as the removeIf predicate in launch, closing and
     * dropping a controller in one step. The exception thrown by an activity that has already
     * finished is swallowed.
     */
    private static boolean close(ActivityController<?> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // already finished
        }
        return true;
    }

    protected SharedPreferences db() {
        return app.getSharedPreferences("DB", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and its clock) in small steps while the app's threads work. */
    protected static void runUntil(BooleanSupplier done) {
        // The deadline is measured on the wall clock, because idleMainLooper moves the looper's
        // own clock forward.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > until) throw new AssertionError("timed out");
            // Advancing the clock by 10 ms lets delayed posts fire. The 2 ms sleep gives the app's
            // other threads time to work.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starting an activity again replaces the earlier one, as the app's task flags do. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Because of &&, close runs only on a controller of the same class. That controller is
        // then dropped, so at most one activity per class stays live.
        controllers.removeIf(earlier -> earlier.get().getClass() == type && close(earlier));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // This runs the tasks posted during setup before the activity is returned.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** The next activity the app starts (waits for it). */
    protected Intent nextActivity() {
        // peek waits without taking the intent; get then takes it, so the next call sees the
        // following start.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Licence accepted, Splash registers with the backend; returns the activity it opens next. */
    protected Intent register() {
        db().edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        launch(Splash.class);
        return nextActivity();
    }

    /** Main as Splash opens it, with the backend's media list shown. */
    protected Main startMain() {
        Intent intent = register();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        Main main = launch(Main.class, intent);
        // The test backend serves six media, so six rows mean the downloaded list is on screen.
        runUntil(() -> rows(main) == 6);
        return main;
    }

    protected static RecyclerView recycler(Main main) {
        return ((DragListView) main.findViewById(R.id.mediaDragList)).getRecyclerView();
    }

    protected static int rows(Main main) {
        return recycler(main).getAdapter().getItemCount();
    }

    protected static View row(Main main, int position) {
        // A view holder exists only once its row has been laid out, so the method waits for it.
        runUntil(() -> recycler(main).findViewHolderForAdapterPosition(position) != null);
        return recycler(main).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks entry `which` of the latest list dialog. */
    protected static void pick(int which) {
        // Position and id are both which, and the clicked view is null.
        dialog().getListView().performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }
}
