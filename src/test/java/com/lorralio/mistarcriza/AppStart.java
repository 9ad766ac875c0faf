package com.lorralio.mistarcriza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start. The app has no activity: its services are started by intent, as `am startservice`
 * does on a device. Robolectric hosts the services; this class plays the rest of Android's part:
 * it creates a service on its first intent, hands it each intent, delivers the intents that the
 * services start themselves, destroys a service that stopped itself, idles the loopers until all
 * is quiet and prints each broadcast of the two services. The README's start command runs it:
 * start.files names a folder copied into the app's files folder, start.intents holds
 * `startservice -n <component> [-a <action>] [--es|--ei|--el|--ez <key> <value>]...` lines, each
 * run until all is quiet unless it ends with `&`, when the next line is handed over first.
 * The tests drive the services through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    final Application app = RuntimeEnvironment.getApplication();

    // the broadcasts of the two services, in the order they came
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * One controller per service class, keyed by class name. A service that stops itself is
     * removed, so its next intent creates a new instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * AsyncTasks queue here and run only in settle(), so work started by an intent can't run
     * before the other intents handed over with it.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();

    // the loopers of the services handed an intent since the last settle()
    private final List<Looper> paused = new ArrayList<>();

    /**
     * Shared by all services and counted up from 1, so every onStartCommand gets its own start id.
     */
    private int startId;

    /**
     * Only start() sets this, so the tests keep broadcasts without printing them.
     */
    private boolean print;


    public AppStart()
    {
        // Set before any service exists, so their AsyncTasks land on asyncTasks.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // a fresh process: the receivers of an earlier run's services are gone
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An intent's categories must all be in the filter, so DEFAULT lets broadcasts that carry
        // it through as well.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every public BROADCAST_ field of the two services is heard, so a new broadcast constant
        // needs no change here.
        for (Class<?> service : new Class<?>[] {PlaylistManager.class, AudioCacheService.class})
        {
            for (Field field : service.getFields())
            {
                if (field.getName().startsWith("BROADCAST_"))
                {
                    try
                    {
                        filter.addAction((String)field.get(null));
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Registered once per AppStart. Every broadcast is kept, printed or not, so tests can
        // inspect it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
                if (print)
                {
                    System.out.println(describe(intent));
                }
            }
        }, filter);
    }


    /**
     * Extras are sorted by key so the text is the same on every run, e.g. "ACTION\n    a = 1\n
     * b = x".
     */
    static String describe(Intent intent)
    {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            for (String key : new TreeSet<>(extras.keySet()))
            {
                text.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        return text.toString();
    }


    /**
     * Hands the intent to its service, created on its first intent, and returns the service. The
     * work of an IntentService waits for settle(), so intents handed over together all arrive
     * before any of them runs.
     */
    Service deliver(Intent intent)
    {
        ComponentName component = intent.getComponent();
        // An intent without a component starts nothing. Such started intents are dropped with a
        // message.
        if (component == null)
        {
            System.out.println("no service named by " + intent);
            return null;
        }
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null)
        {
            try
            {
                // Only the first intent for a class creates the service, so onCreate runs once per
                // instance.
                controller = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                System.out.println("no service " + component.getClassName());
                return null;
            }
            running.put(component.getClassName(), controller);
        }
        Service service = controller.get();
        // An IntentService runs each intent on its own looper. Pausing that looper holds the work
        // until settle(). The same looper may be listed more than once.
        if (service instanceof IntentService)
        {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).pause();
            paused.add(looper);
        }
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }


    /**
     * Runs every looper, task and started service until nothing is left to do.
     */
    void settle()
    {
        // A round can start services, post tasks or stop services, and each can cause more work,
        // so rounds repeat until one finds nothing.
        boolean busy = true;
        while (busy)
        {
            for (Looper looper : paused)
            {
                shadowOf(looper).unPause();
            }
            paused.clear();
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != Looper.getMainLooper())
                {
                    // waits until the thread of the looper has done its queue
                    shadowOf(looper).idle();
                }
            }
            // A task may post to the main looper, so a main looper that isn't idle still counts as
            // busy.
            busy = (asyncTasks.runAll() > 0) || !shadowOf(Looper.getMainLooper()).isIdle();
            Intent started;
            // Services started by the services themselves wait in this queue. Delivering them here
            // plays Android's part.
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                deliver(started);
                busy = true;
            }
            // The keys are copied because removing while iterating the map would throw
            // ConcurrentModificationException.
            for (String name : new ArrayList<>(running.keySet()))
            {
                if (shadowOf(running.get(name).get()).isStoppedBySelf())
                {
                    running.remove(name).destroy();
                    busy = true;
                }
            }
        }
    }


    /**
     * Reads the words of one `startservice` line.
     */
    Intent parse(String[] words)
    {
        Intent intent = new Intent();
        for (int i = 0; i < words.length; i += 2)
        {
            String option = words[i];
            if (option.equals("-n"))
            {
                intent.setComponent(ComponentName.unflattenFromString(words[i + 1]));
            }
            else if (option.equals("-a"))
            {
                intent.setAction(words[i + 1]);
            }
            else if (option.equals("--es"))
            {
                intent.putExtra(words[i + 1], words[i + 2]);
            }
            else if (option.equals("--ei"))
            {
                String value = words[i + 2];
                // "@type/name" becomes that resource's id in the app package. getIdentifier gives
                // 0 when no such resource exists.
                intent.putExtra(words[i + 1], value.startsWith("@")
                        ? app.getResources().getIdentifier(value.substring(1), null, app.getPackageName())
                        : Integer.parseInt(value));
            }
            else if (option.equals("--el"))
            {
                intent.putExtra(words[i + 1], Long.parseLong(words[i + 2]));
            }
            else if (option.equals("--ez"))
            {
                // Any value but "true", in any case, gives false.
                intent.putExtra(words[i + 1], Boolean.parseBoolean(words[i + 2]));
            }
            else
            {
                throw new IllegalArgumentException("unknown option " + option);
            }
            if (option.startsWith("--"))
            {
                i++;
            }
        }
        return intent;
    }


    @Test
    public void start() throws Exception
    {
        print = true;
        String folder = System.getProperty("start.files", "");
        if (!folder.isEmpty())
        {
            // listFiles returns null when the path isn't a readable folder. Subfolders are
            // skipped.
            File[] files = new File(folder).listFiles(File::isFile);
            if (files == null)
            {
                throw new IllegalArgumentException("no folder " + folder);
            }
            for (File file : files)
            {
                // Without options, Files.copy fails if the target file already exists.
                Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath());
            }
        }
        // The split is on the standalone word startservice, so commands may share a line. E.g.
        // "startservice -n a/.B & startservice -n a/.C" gives "", " -n a/.B & " and " -n a/.C".
        // The leading empty piece only settles.
        for (String line : System.getProperty("start.intents", "").split("(^|\\s)startservice(\\s|$)"))
        {
            // Decided before the & is stripped below.
            boolean wait = !line.trim().endsWith("&");
            line = line.replaceAll("&\\s*$", "").trim();
            if (!line.isEmpty())
            {
                deliver(parse(line.split("\\s+")));
            }
            if (wait)
            {
                settle();
            }
        }
        // Settles after a last line that ended in &.
        settle();
    }
}
