/*
 * Shared Robolectric plumbing for the service tests, built around the main looper and a record of
 * local broadcasts. A test calls record before acting, because only receivers already registered
 * get a broadcast. It then drives the code through command, run or runStarted, and each of these
 * idles the main looper so that queued local broadcasts reach the recorded lists. Cache services
 * made with startCacheService are kept until destroyCacheServices tears them all down.
 */
package com.brirenex.lguvickyslmr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: Robolectric as the host that starts the services the code starts, and a
 * record of the local broadcasts.
 */
final class Hosts
{
    /**
     * Prefixes that tests complete with a name to form extra keys, cache actions and cache
     * broadcasts.
     */
    static final String EXTRA = "com.brirenex.lguvickyslmr.extra.";
    static final String CACHE_ACTION = "com.brirenex.lguvickyslmr.AudioCache.action.";
    static final String CACHE_BROADCAST = "com.brirenex.lguvickyslmr.AudioCache.broadcast.";

    private Hosts()
    {
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void idle()
    {
        // Runs everything queued on the main looper, which is where pending local broadcasts get
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the local broadcasts of these actions, as a client of the service would get them.
     */
    static List<Intent> record(final String... actions)
    {
        // The list fills only as broadcasts are delivered, so it stays empty until the main looper
        // idles.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent find(final List<Intent> broadcasts, final String action)
    {
        // Returns the earliest matching broadcast in arrival order, or null if none has that
        // action.
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The local broadcast manager outlives each test, so a test destroys the services it started.
     */
    private static final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    static AudioCacheService startCacheService()
    {
        // create() runs onCreate, and the controller is kept so that destroy() can later run
        // onDestroy.
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    static void destroyCacheServices()
    {
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        started.clear();
    }

    @SuppressWarnings("unchecked")
    static AudioCacheApi bind(final AudioCacheService service)
    {
        // The binder must be a ServiceBinder; getService on it yields the API the tests call.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    static void command(final AudioCacheService service, final Intent intent)
    {
        // Flags 0 and start id 1 stand in for a first start; the idle then delivers any broadcasts
        // the command sent.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Hands each intent the code started to the IntentService it names, as Android would.
     */
    static void runStarted() throws ClassNotFoundException
    {
        Intent intent;
        // Loops until the queue is empty, so services started by a run service are also handled.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            run(intent);
        }
    }

    /**
     * Runs the IntentService that the intent names, then delivers the broadcasts it sent.
     */
    @SuppressWarnings("unchecked")
    static void run(final Intent intent) throws ClassNotFoundException
    {
        // The intent needs an explicit component naming an IntentService subclass on the test
        // classpath.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds, idling each time so work posted from
        // other threads can finish, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
