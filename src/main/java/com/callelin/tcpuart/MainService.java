/*
 * Runs a foreground service that starts a worker thread and holds a static, process-wide queue of
 * Runnable tasks that callers add to and the service side polls. Starting needs a current activity
 * from ActivityHolder; destroying cancels the notification and sets the stopped flag.
 */
package com.callelin.tcpuart;

import app.common.ui.ActivityHolder;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedList;

public class MainService extends Service
{
    // Tasks handed over to the worker thread
    private static final LinkedList pendingTasks = new LinkedList();
    private ForegroundNotification notification;
    boolean stopped;

    public static void enqueueTask(Runnable runnable)
    {
        // Locking the shared list keeps concurrent enqueue and poll calls from different threads
        // from corrupting it.
        synchronized (MainService.pendingTasks)
        {
            MainService.pendingTasks.add(runnable);
        }
    }

    static Runnable pollTask()
    {
        synchronized (MainService.pendingTasks)
        {
            // An empty queue yields null rather than an exception, so callers must check for null.
            if (MainService.pendingTasks.isEmpty())
            {
                return null;
            }
            else
            {
                try
                {
                    return (Runnable)MainService.pendingTasks.removeFirst();
                }
                catch (Exception e)
                {
                    return null;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        ForegroundNotification currentNotification = this.notification;
        if (currentNotification != null)
        {
            currentNotification.cancel();
        }

        this.stopped = true;
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId)
    {
        Activity activity = ActivityHolder.getActivity();
        if (activity == null)
        {
            // 2 is START_NOT_STICKY; without an activity nothing starts and the system does not
            // restart the service.
            return 2;
        }
        else
        {
            this.startForeground(1, (notification = new ForegroundNotification(this, activity)).getNotification());
            // Reset before the worker starts, since an earlier onDestroy may have left it true.
            this.stopped = false;
            Thread worker = new ServiceWorkerThread(this);
            // 10 is Thread.MAX_PRIORITY.
            worker.setPriority(10);
            worker.start();
            return 2;
        }
    }
}
