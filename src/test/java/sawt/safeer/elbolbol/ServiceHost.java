/*
 * Each test owns one host. It gets services from the host, starts intents and waits with run or
 * await. run is the only place the main looper is idled and intents the app started are handed on,
 * so services' follow-up work happens only inside it. close must be called after each test to
 * destroy the services and drop the receiver.
 */
package sawt.safeer.elbolbol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: it creates each service that the
 * app starts, as the manifest names it, delivers each started intent in order, lets the main looper
 * and the service threads run, and records the app's local broadcasts.
 */
class ServiceHost
{
    final Application app=RuntimeEnvironment.getApplication();

    /**
     * Tests iterate and clear this list while the receiver adds to it; a copy-on-write list lets
     * iteration go on without a ConcurrentModificationException.
     */
    final List<Intent> broadcasts=new CopyOnWriteArrayList<>();

    /**
     * Written by the receiver on each broadcast; volatile so a read on another thread sees the
     * latest write.
     */
    volatile long lastBroadcastTime=System.currentTimeMillis();

    /**
     * Keyed by class name so each service class has one instance, which is reused by every later
     * start as a running Android service would be.
     */
    private final Map<String, ServiceController<? extends Service>> services=new HashMap<>();

    /**
     * Raised before each delivery, so the first start gets id 1.
     */
    private int startId;

    private final BroadcastReceiver receiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
            lastBroadcastTime=System.currentTimeMillis();
        }
    };

    ServiceHost()
    {
        IntentFilter filter=new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter holds 6 senders × 15 events = 90 actions; broadcasts with any other action
        // are not recorded.
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                "AudioCacheUpdater", "Audioplayer_1580482735_18ca161f7f.PlaylistManager"})
        {
            for (String event : ("STATUS_CHANGE DOWNLOADING PROGRESS DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED"
                    +" FILE_NOT_FOUND CANCELLED PLAYLIST_EXPANDED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED").split(" "))
            {
                filter.addAction("sawt.safeer.elbolbol."+sender+".broadcast."+event);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The service of that class, created as Android creates it for its first start
     */
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller=services.get(type.getName());
        if (controller==null)
        {
            // create runs onCreate only; onStartCommand comes from start.
            controller=Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Deliver a started service's intent as Android does
     */
    void start(Intent intent) throws ClassNotFoundException
    {
        // The intent must name its component class; an implicit intent cannot be delivered here.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, ++startId);
    }

    /**
     * Deliver each intent that the app starts, in order, and let the main looper and the service
     * threads run, until done answers true or the time is out
     */
    boolean run(BooleanSupplier done) throws Exception
    {
        // The 20-second limit keeps a broken test from hanging; on timeout run returns false.
        long end=System.currentTimeMillis()+20000;
        while (System.currentTimeMillis()<end)
        {
            // Idling first runs posted work, which may start further services before the pending
            // intents are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next=shadowOf(app).getNextStartedService();
            if (next!=null)
            {
                start(next);
            }
            else if (done.getAsBoolean())
            {
                return true;
            }
            else
            {
                // The pause gives service threads time to work before the next pass.
                Thread.sleep(10);
            }
        }
        return false;
    }

    /**
     * Run until a broadcast with that action arrives, and return the last one
     */
    Intent await(String action) throws Exception
    {
        // run's result is ignored; after a timeout await returns null, which the caller's
        // assertions meet.
        run(() -> last(action)!=null);
        return last(action);
    }

    /**
     * The last broadcast received with that action, or null
     */
    Intent last(String action)
    {
        // The whole list is scanned and the last match kept, so repeated broadcasts yield the
        // newest.
        Intent result=null;
        for (Intent intent : broadcasts)
        {
            if (action.equals(intent.getAction()))
            {
                result=intent;
            }
        }
        return result;
    }

    /**
     * Destroy the services and stop listening
     */
    void close()
    {
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
        {
            // destroy runs each created service's onDestroy.
            controller.destroy();
        }
        // Without this, the receiver would keep adding later tests' broadcasts into this host's
        // list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
