/*
 * Drives services by hand under Robolectric. The constructor creates the bound services and
 * registers their binders so bindService finds them. run then drains the shadow application's
 * queues of started and stopped services, creating a controller on the first start and destroying
 * it on stop. Controllers are kept by class name, so every start of a class reaches the same
 * instance until it stops. Start ids grow across all services, and lastStartId lets stopSelf(id)
 * take effect only for a service's latest start.
 */
package com.garsavik.lagupopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which neither runs started services nor binds real ones:
 * the bound services are created at once and their binders registered for bindService; every
 * startService intent is handed to the real service (one instance per class, destroyed once it stops).
 */
public class Phone {

    /** The services that are bound, with the action they are bound with; the cache first, the player binds it. */
    private static final String[][] BOUND_SERVICES = {
            {AudioCacheService.class.getName(), "com.garsavik.lagupopuler.AudioCache.action.START"},
            {AudioService.class.getName(), "com.garsavik.lagupopuler.audio.action.START"}};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live controllers by service class name; the bound services stay here for the Phone's whole
     * life because stop skips them.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id delivered to each service, compared with the id it passed to stopSelf.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private int startId;

    public Phone() {
        for (String[] bound : BOUND_SERVICES) {
            // Created with an empty intent, since only onBind gets the binding intent; creation
            // follows the array order.
            ServiceController<? extends Service> controller = controller(bound[0], new Intent());
            Intent bind = new Intent(bound[1]).setComponent(new ComponentName(app, bound[0]));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    controller.get().onBind(bind));
        }
        // Delivers whatever the services' creation posted or started, so a test begins from a
        // settled state.
        run();
    }

    /** The live instance of a service, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        // Null before a service's first start and after it has been stopped.
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Delivers every pending start and stop until nothing is left, idling the main looper and the workers. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = next()) != null) {
            // A delivery can start or stop further services, so next re-reads the queues after
            // each idle until they are empty.
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until the condition holds, for work on other threads (downloads, tasks); false on time-out. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The condition is checked after each full run, so it sees every delivered intent; the
            // time-out is checked only after a failed check, so a zero time-out still runs once.
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is reported the same way as a time-out.
                return false;
            }
        }
    }

    private Intent next() {
        Intent stopped;
        // Explicit stopService calls are applied before any stopSelf is examined.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            stop(stopped.getComponent().getClassName());
        }
        // Iterates over a copy because stop removes entries from running.
        for (String name : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(name).get());
            // stopSelf() with no id (0) always stops the service; stopSelf(id) stops it only for
            // its latest start. For example, after starts 3 and 4, stopSelf(3) leaves the service
            // running and stopSelf(4) destroys it.
            if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.getOrDefault(name, 0))) {
                stop(name);
            }
        }
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric lists each bindService among the started services too: a bind starts nothing
        while (started != null && isBind(started)) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    private static boolean isBind(Intent intent) {
        for (String[] bound : BOUND_SERVICES) {
            // A start of a bound service with any other action counts as a real start and is
            // delivered.
            if (bound[0].equals(intent.getComponent().getClassName()) && bound[1].equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = controller(name, intent);
        // Ids are shared across services and rise by one per delivery: the first start gets 1, the
        // next start of any service gets 2.
        lastStartId.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        if (controller.get() instanceof IntentService) {
            // An IntentService handles its intents on its own worker looper, reached through its
            // private field. Idling that looper lets onHandleIntent finish before run idles the
            // main looper again.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    private ServiceController<? extends Service> controller(String name, Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // create runs onCreate; later starts of the same class reuse this controller until
                // stop removes it.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    private void stop(String name) {
        for (String[] bound : BOUND_SERVICES) {
            // Bound services are never destroyed here, since their binders stay registered for
            // bindService.
            if (bound[0].equals(name)) {
                return;
            }
        }
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}
