/*
 * Registers user keys for configured apps over XMPP and reports results through callbacks and the
 * settings listener. setUserKey builds a timestamped request, and submitRegistration records the
 * key as pending, then sends it through XmppManager with a completion listener. A result applies
 * only when its request is newer than the last applied success for that cp id. A failure either
 * stops (final code or server message), backs off through scheduleRetry, or waits in
 * pendingRetries until a reconnect or another completion calls retryPendingRequests. A 10 second
 * timeout resubmits requests that never complete.
 */
package com.ralnevan.android.sdk;

import android.os.Handler;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

class UserKeyRegistrar implements XmppManager.ConnectionCallback
{

    private XmppManager xmppManager;
    private AppRegistry appRegistry;
    private String host;
    private Handler handler;
    /**
     * Error codes that end a request without any retry.
     */
    private static List<Integer> finalErrorCodes = new PacketCodeList();
    /**
     * Indexed by retriesLeft, so the delays (in seconds) grow as retries run out. Starting from 7
     * retries, the connection callback leaves 6, and a failure leaves 5 and waits RETRY_DELAYS[5]
     * = 60 s. The next round waits RETRY_DELAYS[3] = 240 s.
     */
    private static final long[] RETRY_DELAYS = {
            1920, 960, 480, 240, 120, 60, 30
    };

    /**
     * For each cp id, the timestamp of the newest request whose success was applied, or 0 until
     * one succeeds. Responses and timers for requests that are not newer than this are ignored.
     */
    private HashMap<String, Long> requestTimes = new HashMap<String, Long>();

    /**
     * Requests waiting for retryPendingRequests; guarded by the queue's own monitor, separate from
     * lock.
     */
    private Queue<UserKeyRequest> pendingRetries = new LinkedList<UserKeyRequest>();
    private MainService.SettingsListener listener;
    /**
     * Guards setUserKey and the applying of successful results, so the timestamp check and the
     * requestTimes update happen together.
     */
    final Object lock = new Object();

    public UserKeyRegistrar(XmppManager xmppManager, AppRegistry appRegistry, String host, Handler handler, MainService.SettingsListener listener)
    {
        this.xmppManager = xmppManager;
        this.appRegistry = appRegistry;
        this.host = host;
        this.handler = handler;
        this.listener = listener;
    }

    private class UserKeyRequest
    {
        public long timestamp;
        public String cpId;
        public String userKey;
        public boolean relocation;
        public XmppManager.SdkAppRegistrationCompletedListener registrationListener;
        public ISetUserKeyListener callback;
        int retriesLeft;
        public boolean completed;
    }

    private void submitRegistration(final UserKeyRequest req) throws RemoteException
    {
        // For an unknown cp id nothing is sent and no callback fires.
        ConfiguredApp app = appRegistry.findAppByCpId(req.cpId);
        if (app != null)
        {
            if (!requestTimes.containsKey(req.cpId))
            {
                // Seeding 0 lets later code unbox the saved timestamp directly, and any real
                // request time is larger.
                requestTimes.put(req.cpId, 0l);
            }
            app.setPendingUserKey(req.userKey);
            req.registrationListener = new XmppManager.SdkAppRegistrationCompletedListener()
            {
                @Override
                public void onRegistrationCompleted(String cpId, String userKey, String deviceId, boolean successful, int errorCode, String errorMessage)
                {
                    boolean retriedOk = false;
                    req.completed = true;
                    try
                    {
                        if (successful)
                        {
                            synchronized (lock)
                            {
                                long savedTimestamp = requestTimes.get(cpId);
                                // An older request that finishes after a newer one is ignored
                                // here, so the stored key stays the newest.
                                if (req.timestamp > savedTimestamp)
                                {
                                    requestTimes.put(cpId, req.timestamp);
                                    final ConfiguredApp app = appRegistry.findAppByCpId(cpId);
                                    app.setUserKey(userKey);
                                    // Restoring validity notifies the listener with the app's
                                    // current tracking and notification settings.
                                    if (!app.isValid())
                                    {
                                        app.setValid(true);
                                        appRegistry.persistApp(app);
                                        listener.onTrackingChanged(cpId, app.getSettings().isDoLocationUpdates(), 0);
                                        listener.onNotificationsChanged(cpId, app.getSettings().isDeliverNotifications());
                                    }
                                    else
                                    {
                                        appRegistry.persistApp(app);
                                    }
                                }
                            }
                        }
                        else if (finalErrorCodes.contains(errorCode) || (errorMessage != null && errorMessage.trim().length() > 0))
                        {
                            // error code 2003 marks the app as invalid
                            if (errorCode == 2003)
                            {
                                ConfiguredApp cApp = appRegistry.findAppByCpId(cpId);
                                cApp.setValid(false);
                                appRegistry.persistApp(cApp);
                                listener.onTrackingChanged(cpId, cApp.getSettings().isDoLocationUpdates(), 0);
                                listener.onNotificationsChanged(cpId, cApp.getSettings().isDeliverNotifications());
                            }
                        }
                        else
                        {
                            // Backoff retries; once retriesLeft reaches 0 the request waits in
                            // pendingRetries instead.
                            if (req.retriesLeft > 0)
                            {
                                req.retriesLeft--;
                                UserKeyRegistrar.this.scheduleRetry(req);
                                retriedOk = true;
                            }
                            else
                            {
                                synchronized (pendingRetries)
                                {
                                    pendingRetries.offer(req);
                                }
                                retriedOk = true;
                            }
                        }

                        // The client hears the outcome of every completion, including ones that
                        // are retried or ignored as stale.
                        if (req.callback != null)
                        {
                            req.callback.onUserKeyRegistered(userKey, successful, errorMessage);
                        }
                    }
                    catch (RemoteException e)
                    {
                    }
                    finally
                    {
                        // When no retry was scheduled, other queued requests get another attempt,
                        // even when the client's callback failed.
                        if (!retriedOk)
                        {
                            retryPendingRequests();
                        }
                    }
                }
            };
            req.completed = false;
            xmppManager.registerUserKey(req.cpId, req.userKey, host, req.relocation, req.registrationListener, new XmppManager.ConnectionCallback()
            {
                @Override
                public void onConnected()
                {
                    // Each send uses up one retry as soon as the connection state is known, and
                    // starts the 10 second timeout in every case.
                    req.retriesLeft--;
                    scheduleTimeout(req);
                }

                @Override
                public void onConnectionFailed(Exception e)
                {
                    req.retriesLeft--;
                    scheduleTimeout(req);
                }

                @Override
                public void onAlreadyConnected()
                {
                    req.retriesLeft--;
                    scheduleTimeout(req);
                }
            });
            // onUserKeySet is reported as soon as the request is handed to XmppManager, before any
            // result arrives.
            if (req.callback != null)
            {
                req.callback.onUserKeySet(req.userKey);
            }
        }
    }

    private void scheduleTimeout(final UserKeyRequest req)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Only requests still newer than the last success and not yet completed time out;
                // the client gets a timeout result and the request is sent again.
                if (req.timestamp > requestTimes.get(req.cpId) && !req.completed)
                {
                    try
                    {
                        if (req.callback != null)
                        {
                            req.callback.onUserKeyRegistered(req.userKey, false, "The user key registration request has timed out.");
                        }
                    }
                    catch (RemoteException e)
                    {
                    }

                    try
                    {
                        // Resubmitting keeps the original timestamp, so the request keeps its
                        // order against newer requests.
                        submitRegistration(req);
                    }
                    catch (RemoteException e)
                    {
                        synchronized (pendingRetries)
                        {
                            pendingRetries.offer(req);
                        }
                    }
                }
            }
        }, 10000);
    }

    private void scheduleRetry(final UserKeyRequest req)
    {
        // The caller decrements retriesLeft only after checking that it is positive, so the index
        // here ranges from 0 to 6.
        long delay = RETRY_DELAYS[req.retriesLeft] * 1000;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the retry once this request or a newer one for the same cp id has
                // succeeded.
                if (req.timestamp > requestTimes.get(req.cpId))
                {
                    try
                    {
                        submitRegistration(req);
                    }
                    catch (RemoteException e)
                    {
                        synchronized (pendingRetries)
                        {
                            pendingRetries.offer(req);
                        }
                    }
                }
            }
        }, delay);
    }

    private void retryPendingRequests()
    {
        // Requests whose resubmission fails are held here and queued again only after the loop, so
        // the same pass does not pick them up again.
        List<UserKeyRequest> leftOverRequests = new Vector<UserKeyRequest>();
        while (pendingRetries.size() > 0)
        {
            UserKeyRequest req;
            synchronized (pendingRetries)
            {
                req = pendingRetries.poll();
            }
            if (req != null)
            {
                try
                {
                    // With zero retries, a further failure after the connection callback goes
                    // straight back to pendingRetries instead of a backoff timer.
                    req.retriesLeft = 0;
                    submitRegistration(req);
                }
                catch (RemoteException e)
                {
                    leftOverRequests.add(req);
                }
            }
            synchronized (pendingRetries)
            {
                if (pendingRetries.size() == 0)
                {
                    break;
                }
            }
        }
        synchronized (pendingRetries)
        {
            pendingRetries.addAll(leftOverRequests);
        }
    }

    @Override
    public void onConnected()
    {
        // A new connection retries everything that was waiting.
        retryPendingRequests();
    }

    @Override
    public void onAlreadyConnected()
    {

    }

    @Override
    public void onConnectionFailed(Exception e)
    {

    }

    public void setUserKey(String cpId, String userKey, boolean relocation, ISetUserKeyListener callback) throws RemoteException
    {
        synchronized (lock)
        {
            // Wall-clock time orders requests per cp id; a later call normally gets a larger
            // timestamp and supersedes earlier ones.
            long now = System.currentTimeMillis();
            UserKeyRequest req = new UserKeyRequest();
            req.cpId = cpId;
            req.userKey = userKey;
            req.relocation = relocation;
            req.timestamp = now;
            req.callback = callback;
            req.retriesLeft = RETRY_DELAYS.length;
            // Submitted while holding lock, so it cannot interleave with a success being applied.
            submitRegistration(req);
        }
    }

    public void resyncUserKeys()
    {
        for (ConfiguredApp app: appRegistry.getApps())
        {
            // An app with no confirmed user key sends its pending one.
            if (!Comparer.areEqual(app.getUserKey(), app.getPendingUserKey()))
            {
                try
                {
                    setUserKey(app.getCpId(), app.getPendingUserKey(), false, null);
                }
                catch (RemoteException e)
                {
                }
            }
        }
    }

    public void onIdle()
    {
    }
}
