package com.lannorex.aljafari;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: starts each service by the manifest's declaration, hands on
 * every service that one starts, runs the main looper and records the local broadcasts asked for.
 */
final class Host extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    Host(String... actions) throws ReflectiveOperationException {
        // LocalBroadcastManager keeps one instance per process, and the sandbox outlives a test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("not declared in the manifest: " + intent, info);
        try {
            Class<T> type = (Class<T>) Class.forName(info.serviceInfo.name);
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper and the services started meanwhile until the action arrives.
     */
    Intent await(String action) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null)
                start(started);
            else
                Thread.sleep(10);
        }
        fail("no broadcast " + action);
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
