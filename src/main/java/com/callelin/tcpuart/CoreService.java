/*
 * Android service that keeps a TCP command listener, a UART link and a session joining their
 * streams in static fields, with a foreground notification while it runs. initListeners must run
 * before the other static methods, and setSettings before any method that reads options or the
 * profile. State callbacks from each side attach or detach that side's streams in the session,
 * then pass the state to the primary or secondary StatusListener, so both listeners must be set
 * before callbacks arrive. A polling thread shows the session byte counts in two TextViews until
 * it is interrupted or the session is cleared.
 */
package com.callelin.tcpuart;

import lib.io.status.StatusListener;
import lib.io.tcp.CommandListener;
import lib.io.uart.UartLink;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

public class CoreService extends Service {

    private static Settings settings;
    private static Session session;
    private static ForegroundNotifier notifier;

    private static CommandListener commandListener;
    private static String lastResponse;

    private static UartLink link;
    private static String lastStatus;

    private static Thread updateThread;

    private static StatusListener primaryListener;
    private static StatusListener secondaryListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so callers reach its state through the
        // static methods instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notifier is kept in a field as it is created, and notification id 1 is used;
        // START_NOT_STICKY means the system does not restart the service after killing it.
        startForeground(1, (notifier = new ForegroundNotifier(this)).buildNotification());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The null check skips cleanup when initListeners never ran; session is cleared last, so a
        // second call does nothing.
        if (session != null) {
            if (updateThread != null) {
                // Interrupting the poller makes its sleep throw InterruptedException, which ends
                // the loop; clearing session below also stops it.
                updateThread.interrupt();
            }
            session.close();
            link.stop();
            commandListener.stop();
            session = null;
        }
    }

    /**
     * Creates the command listener, link and session together, which is why onDestroy can stop
     * link and commandListener once session is non-null.
     */
    static void initListeners() {
        commandListener = new CommandListener() {
            @Override
            public void onStateChanged(int command) {
                dispatchCommand(command);
            }

            @Override
            public void onMessage(String message) {
                lastResponse = message;
            }
        };

        link = new UartLink() {
            @Override
            public void onStateChanged(int status) {
                dispatchStatus(status);
            }

            @Override
            public void onMessage(String status) {
                lastStatus = status;
            }
        };

        session = new Session() {
            @Override
            public void resetCommandListener() {
                commandListener.reset();
            }

            @Override
            public void resetLink() {
                link.reset();
            }
        };
    }

    // Attaches or detaches the command side of the session depending on its state
    private static void dispatchCommand(int command) {
        // States 1, 4 and 6 detach the command streams and states 3 and 7 attach them; any other
        // state is only forwarded, after the session has been updated.
        switch (command) {
            case 1:
            case 4:
            case 6:
                session.detachCommandStreams();
                break;
            case 3:
            case 7:
                session.attachCommandStreams(
                        commandListener.getInputStream(),
                        commandListener.getOutputStream());
                break;
        }
        primaryListener.onStateChanged(command);
    }

    // Attaches or detaches the UART side of the session depending on its state
    private static void dispatchStatus(int status) {
        // Only state 3 attaches and state 1 detaches the UART streams; other states go straight to
        // the secondary listener.
        switch (status) {
            case 3:
                session.attachLinkStreams(
                        link.getInputStream(),
                        link.getOutputStream());
                break;
            case 1:
                session.detachLinkStreams();
                break;
        }
        secondaryListener.onStateChanged(status);
    }

    static void setSettings(Settings settings) {
        CoreService.settings = settings;
    }

    static Options getOptions() {
        return settings.getOptions();
    }

    static Profile getProfile() {
        return settings.getProfile();
    }

    static CommandListener getCommandListener() {
        // The mode is read from the current options on each call, so a changed option applies to
        // the returned listener.
        if (settings.getOptions().isServerMode()) {
            commandListener.setServerMode();
        } else {
            commandListener.setClientMode();
        }
        return commandListener;
    }

    static void reconnect() {
        // Clearing the last response keeps a message from an earlier connection from showing after
        // the restart; mode, host and port are all set before start.
        lastResponse = null;
        if (settings.getOptions().isServerMode()) {
            commandListener.setServerMode();
        } else {
            commandListener.setClientMode();
        }
        commandListener.setHost(settings.getOptions().getHost());
        commandListener.setPort(settings.getOptions().getPort());
        commandListener.start();
    }

    static void setPrimaryListener(StatusListener listener) {
        primaryListener = listener;
        // The current state is sent right away, so a new listener starts in step without waiting
        // for the next change.
        listener.onStateChanged(commandListener.getState());
    }

    static UartLink getLink() {
        return link;
    }

    static void connect(Context context) {
        // Resets the last status for the new connection; context and device must be set before
        // start.
        lastStatus = null;
        link.setContext(context);
        link.setDevice(settings.getProfile().getDevice());
        link.start();
    }

    static void setSecondaryListener(StatusListener listener) {
        secondaryListener = listener;
        listener.onStateChanged(link.getState());
    }

    static String getLastStatus() {
        return lastStatus;
    }

    static String getLastResponse() {
        return lastResponse;
    }

    static void startUpdates(final Activity activity, final TextView txView, final TextView rxView) {
        // Interrupting any earlier poller keeps a single thread updating the views.
        if (updateThread != null) {
            updateThread.interrupt();
        }
        updateThread = new Thread() {
            @Override
            public void run() {
                while(session != null) {
                    try {
                        // The views are changed only on the UI thread; if session becomes null
                        // before the runnable runs, the exception is caught below and logged.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String sStat = session.getTxByteCount() + " Bytes";
                                    String rStat = session.getRxByteCount() + " Bytes";
                                    txView.setText(sStat);
                                    rxView.setText(rStat);
                                } catch (Exception e) {
                                    e.printStackTrace(System.err);
                                }
                            }
                        });
                        // Polls every 500 ms, so with the 1 ms UI post the counts refresh about
                        // twice a second.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        // keep polling
                    }
                }
            }
        };
        updateThread.start();
    }

}
