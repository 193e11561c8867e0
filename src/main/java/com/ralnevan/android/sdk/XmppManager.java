/*
 * Runs all client work against one XMPP connection through a queue that lets only one task run on
 * the executor at a time. Public calls first queue setup and login: opening the connection,
 * creating stored credentials when none exist, then logging in. After that they queue their own
 * request task. Each task calls onTaskFinished, either directly or from its reply listener, to
 * start the next one, and a timeout task is posted on the handler for each task started. A
 * background reconnect thread retries with growing delays, and while it is active the send methods
 * return early and registerUserKey reports an offline failure.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.ralnevan.asmack.org.jivesoftware.smack.ConnectionConfiguration;
import com.ralnevan.asmack.org.jivesoftware.smack.ConnectionListener;
import com.ralnevan.asmack.org.jivesoftware.smack.PacketListener;
import com.ralnevan.asmack.org.jivesoftware.smack.XMPPConnection;
import com.ralnevan.asmack.org.jivesoftware.smack.XMPPException;
import com.ralnevan.asmack.org.jivesoftware.smack.filter.AndFilter;
import com.ralnevan.asmack.org.jivesoftware.smack.filter.PacketFilter;
import com.ralnevan.asmack.org.jivesoftware.smack.filter.PacketIDFilter;
import com.ralnevan.asmack.org.jivesoftware.smack.filter.PacketTypeFilter;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.Packet;
import com.ralnevan.asmack.org.jivesoftware.smack.packet.Registration;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.ProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Manages the connection to the Ralnevan service. Work on the connection is
 * queued and run one task at a time.
 */
class XmppManager {
	Context context;
	private ConnectionCallback callback;
	/**
	 * Holds the Future of the task now running, or null between tasks; it is set and cleared under
	 * the taskQueue lock.
	 */
	Future<?> taskFuture;

	/**
	 * Holds waiting tasks in FIFO order, and the list also serves as the lock guarding taskRunning
	 * and taskFuture.
	 */
	List<Runnable> taskQueue = new ArrayList<Runnable>();
	/**
	 * True from the moment a task is submitted until it calls onTaskFinished; while it is true,
	 * new tasks wait in the queue.
	 */
	private boolean taskRunning = false;
	/**
	 * Created on the constructing thread, so timeouts and reconnect-failure reports run on that
	 * thread's Looper.
	 */
	private Handler handler = new Handler();

	public static interface SendDeviceStatisticsListener {

		/**
		 * Fires when the statistics are sent to Ralnevan successfully.
		 */
		void onSuccess();

	}

	/**
	 * This listener provides the status of the registration for a particular
	 * user_key.
	 */
	public static interface SdkAppRegistrationCompletedListener {

		/**
		 * Callback method executed when the status of the App registration is
		 * available.
		 * 
		 * @param deviceId
		 *            the unique identifier of the device
		 * @param errorCode
		 *            When isSuccessful is false, this field identifies the
		 *            error.
		 */
		void onRegistrationCompleted(String cpId, String userKey,
				String deviceId, boolean isSuccessful, int errorCode,
				String errorMessage);
	}

	XMPPConnection connection;

	private String username;
	private String password;
	private String appVersion;
	private String userAgent;

	private MainService.TaskRunner executor;

	/**
	 * One editor is reused for every write, and each credential change is committed at once.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Creates a manager for the connection to the XMPP server
	 * 
	 * @param context
	 *            the context used for preferences and package information
	 * @param callback
	 *            A parent callback that will be notified if connection
	 *            succeeds or fails otherwise
	 * @param executor
	 *            runs the queued tasks
	 */
	public XmppManager(final Context context, ConnectionCallback callback,
			MainService.TaskRunner executor) {
		this.context = context;
		this.callback = callback;
		this.executor = executor;

		prefs = context.getSharedPreferences("SdkPreferences",
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Both defaults are still null here, so if the keys are missing the credentials stay null
		// until RegisterUserTask stores a new pair.
		username = prefs.getString("XMPP_USERNAME", username);
		password = prefs.getString("XMPP_PASSWORD", password);

		// Fallback used when the client package is not installed; the lookup below replaces it
		// when the package is found.
		appVersion = "2.0.0";
		try {
			appVersion = context.getPackageManager().getPackageInfo(
					"com.ralnevan.android.client", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// When the package is missing the fallback is kept, giving for example Ralnevan Android
		// Client 2.0.0.
		userAgent = "Ralnevan Android Client " + appVersion;
	}

	interface ConnectionCallback {
		void onConnected();

		void onConnectionFailed(Exception e);

		void onAlreadyConnected();
	}

	/**
	 * Opens the connection when none is open and registers the parsers for the ralnevan IQ types. The
	 * queue always advances, whether or not the connection succeeded.
	 */
	private class InitConnectionTask implements Runnable {

		public void run() {
			// A connection that is already up is reused. A new one is built only otherwise, and
			// the providers below are registered only when the call before them throws no
			// XMPPException.
			if (!isConnected()) {
				String serverAddr = HostConfig.getHost(context);
				// 5222 is the standard XMPP client port.
				int serverPort = 5222;

				ConnectionConfiguration connConfig = new ConnectionConfiguration(
						serverAddr, serverPort);
				connConfig.b(false);
				connConfig.c(false);

				connection = new XMPPConnection(connConfig);
				try {
					connection.u();

					// Providers are registered on the shared ProviderManager so that incoming
					// ralnevan IQs are parsed into the SDK's packet classes, not generic IQs.
					ProviderManager pm = ProviderManager.a();

					pm.a("registration", "ralnevan:iq:registration",
							new RegistrationIqProvider());
					pm.a("locationupdate", "ralnevan:iq:locationupdate",
							new LocationUpdateProvider());
					pm.a("notification", "ralnevan:iq:notification",
							new NotificationProvider());
					pm.a("notificationstatistics",
							"ralnevan:iq:notificationstatistics",
							new NotificationStatisticsProvider());
					pm.a("devicestatistics", "ralnevan:iq:devicestatistics",
							new DeviceStatisticsProvider());
				} catch (XMPPException e) {
				}

				// Reached even after a failed attempt; later tasks then find the connection not
				// usable and either skip their work or report a failure.
				onTaskFinished();
			} else
				onTaskFinished();
		}
	}

	private class RegisterUserTask implements Runnable {

		public void run() {
			// Stored credentials skip registration entirely; otherwise a random UUID pair is
			// proposed to the server.
			if (!hasStoredCredentials()) {
				final String newUsername = UUID.randomUUID().toString();
				final String newPassword = UUID.randomUUID().toString();
				Registration regiq = new Registration();
				PacketFilter iqFilter = new AndFilter(
						new PacketIDFilter(regiq.u()),
						new PacketTypeFilter(IQ.class));
				final PacketListener packetListener = new PacketListener() {

					public void processPacket(Packet packet) {
						// Every IQ that passes the filter removes this listener and finishes the
						// task, whatever its type; only the IQ.Type.c reply changes the
						// credentials.
						if (packet instanceof IQ) {
							IQ iq = (IQ) packet;
							if (iq.r() == IQ.Type.d) {
								if (iq.x().toString().contains("409")) {
									// a 409 conflict is ignored
								}
							} else if (iq.r() == IQ.Type.c) {
								// The pair is saved to preferences before the fields are set, so
								// the next ConnectTask, and any later manager, logs in with it.
								prefsEditor.putString("XMPP_USERNAME",
										newUsername);
								prefsEditor.putString("XMPP_PASSWORD",
										newPassword);
								prefsEditor.commit();
								username = newUsername;
								password = newPassword;
							}
							connection.removePacketListener(this);
							onTaskFinished();
						}
					}
				};

				// The listener is added before the packet is sent, so a fast reply cannot go
				// unseen.
				connection.addPacketListener(packetListener, iqFilter);
				regiq.setType(IQ.Type.b);
				regiq.n(HostConfig.getHost(context));

				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("username", newUsername);
				attrs.put("password", newPassword);

				regiq.setAttributes(attrs);
				connection.sendPacket(regiq);
			} else
				onTaskFinished();
		}
	}

	final void enqueueTask(Runnable task) {
		synchronized (taskQueue) {
			// A task starts at once only when nothing is queued and nothing is running; otherwise
			// it waits, which keeps tasks strictly one at a time and in order.
			if (!taskQueue.isEmpty() || taskRunning)
				taskQueue.add(task);
			else {
				taskRunning = true;
				taskFuture = executor.submit(task);
				// timeoutTask runs six seconds after submission unless onTaskFinished removes it
				// first.
				handler.postDelayed(timeoutTask, 6 * 1000);
			}
		}
	}

	/**
	 * Each task must call this once, from whichever thread finishes it. It clears the timeout and
	 * starts the head of the queue, if there is one.
	 */
	final void onTaskFinished() {
		synchronized (taskQueue) {
			taskRunning = false;
			handler.removeCallbacks(timeoutTask);
			taskFuture = null;
			if (!taskQueue.isEmpty()) {
				Runnable task = taskQueue.get(0);
				taskQueue.remove(0);
				taskRunning = true;
				taskFuture = executor.submit(task);
				handler.postDelayed(timeoutTask, 6 * 1000);
			}
		}
	}

	private class ConnectTask implements Runnable {
		private ConnectionCallback callback;
		private ConnectionListener listener;

		public ConnectTask(ConnectionCallback callback,
				ConnectionListener listener) {
			this.callback = callback;
			this.listener = listener;
		}

		/**
		 * Both the manager's callback and this task's own callback hear the outcome, the manager's
		 * first. The connection listener is attached only after a successful login or when already
		 * authenticated.
		 */
		public void run() {
			if (!isAuthenticated()) {
				try {
					connection.login(username, password, "RalnevanClient");
					if (listener != null)
						connection.a(listener);
					if (XmppManager.this.callback != null)
						XmppManager.this.callback.onConnected();
					if (callback != null)
						callback.onConnected();
					onTaskFinished();
				} catch (XMPPException e) {
					String msg = e.getMessage();
					// The 401 code is detected only from the text of the exception message. The
					// credentials are then wiped and setup is queued again, behind any tasks
					// already waiting.
					if (msg != null && msg.contains("401")) {
						// On 401 (unauthorized), tossing the stored credentials
						// so we can re-setup
						clearStoredCredentials();
						queueSetup();
					}

					if (XmppManager.this.callback != null)
						XmppManager.this.callback.onConnectionFailed(e);
					if (callback != null)
						callback.onConnectionFailed(e);
					onTaskFinished();
				} catch (Exception e) {
					if (XmppManager.this.callback != null)
						XmppManager.this.callback.onConnectionFailed(e);
					if (callback != null)
						callback.onConnectionFailed(e);
					onTaskFinished();
				}
			} else {
				if (listener != null)
					connection.a(listener);
				if (XmppManager.this.callback != null)
					XmppManager.this.callback.onAlreadyConnected();
				if (callback != null)
					callback.onAlreadyConnected();
				onTaskFinished();
			}
		}
	}

	private boolean isConnected() {
		return connection != null && connection.e();
	}

	private void queueInitialize() {
		enqueueTask(new InitConnectionTask());
	}

	/**
	 * Always queues both tasks in this order, so registration runs only after the connection task
	 * has finished.
	 */
	private void queueSetup() {
		queueInitialize();
		enqueueTask(new RegisterUserTask());
	}

	private boolean hasStoredCredentials() {
		return prefs.contains("XMPP_USERNAME") && prefs.contains("XMPP_PASSWORD");
	}

	private void clearStoredCredentials() {
		prefsEditor.remove("XMPP_USERNAME");
		prefsEditor.remove("XMPP_PASSWORD");
		prefsEditor.commit();
	}

	final boolean isAuthenticated() {
		return connection != null && connection.e() && connection.o();
	}

	/**
	 * Starts a new reconnect thread unless one is already running.
	 */
	final void startReconnectThread() {
		synchronized (lock) {
			// A fresh thread is started when the old one has ended or has been interrupted,
			// because a Thread object cannot be started twice.
			if (!reconnectThread.isAlive() || reconnectThread.isInterrupted()) {
				reconnectThread.interrupt();
				reconnectThread = new ReconnectThread();
				reconnectThread.setDaemon(true);
				reconnectThread.start();
			}
		}
	}

	/**
	 * Created unstarted, so isAlive is false until startReconnectThread runs.
	 */
	Thread reconnectThread = new ReconnectThread();
	/**
	 * Guards every check and replacement of reconnectThread.
	 */
	Object lock = new Object();

	/**
	 * An {@link Thread} that continually runs if the connection is dropped.
	 * Spins and retries connections using a builtin back-off mechanism.
	 */
	private class ReconnectThread extends Thread {
		private ConnectionListener connectionListener = XmppManager.this.connectionListener;
		/**
		 * Counts queued retries; as it grows, the delay steps from 10 to 60, 300 and then 600
		 * seconds.
		 */
		private int attempts = 0;

		private int getBackoffSeconds() {
			// For example, attempts 0 to 7 wait 10 s, 8 to 13 wait 60 s, 14 to 20 wait 300 s, and
			// 21 or more wait 600 s.
			return attempts > 20 ? 600 : // If > 20 attempts, 10min interval
					attempts > 13 ? 300 : // If > 13 attempts, 5min interval
							attempts > 7 ? 60 : // If > 7 attempts, 1min
							10; // interval
		}

		public void run() {
			try {
				while (true) {
					synchronized (lock) {
						if (this.isInterrupted())
							break;
					}
					// The thread sleeps before every retry, so even the first one waits 10
					// seconds, and an interrupt during the sleep ends the loop through the catch.
					Thread.sleep(getBackoffSeconds() * 1000L);
					// Each retry only queues setup and login without waiting for them, so attempts
					// counts queued tries rather than finished ones.
					connectInternal(defaultCallback,
							XmppManager.this.connectionListener);
					attempts++;
				}
			} catch (InterruptedException e) {
				// The failure is reported on the handler's thread, and an interrupt sent by
				// disconnect during the sleep also ends up here.
				handler.post(new Runnable() {

					public void run() {
						connectionListener.reconnectionFailed(e);
					}
				});
			}
		}
	}

	/**
	 * Each ReconnectThread copies this field when it is built.
	 */
	ConnectionListener connectionListener = new XmppConnectionListener(this);

	private PacketListener packetListener = new NotificationPacketListener(
			this);

	boolean manualMode = false;

	private Runnable timeoutTask = new TaskTimeout(this);

	/**
	 * Queues the connection, credential registration and login in that order. Callers queue their
	 * own task after this, so it runs once login has finished.
	 */
	private void connectInternal(ConnectionCallback c, ConnectionListener cl) {
		queueSetup();
		enqueueTask(new ConnectTask(c, cl));
	}

	/**
	 * Builds the result IQ that answers a get or set request.
	 */
	static NotificationPacket createResultIq(IQ request) {
		if (request.r() != IQ.Type.a && request.r() != IQ.Type.b) {
			throw new IllegalArgumentException(
					"IQ must be of type 'set' or 'get'. Original IQ: "
							+ request.s());
		}
		NotificationPacket result = new NotificationPacket();
		result.setType(IQ.Type.c);
		result.m(request.u());
		result.o(request.v());
		result.n(request.w());
		return result;
	}

	ConnectionCallback defaultCallback = new XmppStateListener(this);

	public void connectManually() {
		// While manualMode is set, runWhenConnected skips removing the packet listener, skips
		// connection.i() and drops its runnable, until resumeConnection clears the flag.
		manualMode = true;
		connectInternal(defaultCallback, connectionListener);
	}

	/**
	 * Sends the device statistics.
	 * 
	 * @param statistics
	 *            the statistics to send.
	 * @param listener
	 *            the class that overrides the callbacks for this request.
	 */
	public void sendDeviceStatistics(final DeviceStatistics statistics,
			final SendDeviceStatisticsListener listener) {
		synchronized (lock) {
			// Returns silently while a reconnect thread is alive and not interrupted; the
			// statistics are dropped and the listener is never called.
			if (this.reconnectThread.isAlive() && !reconnectThread.isInterrupted())
				return;
		}

		// With null callbacks, only the callback given to the constructor hears the login result.
		connectInternal(null, null);
		enqueueTask(new Runnable() {

			@Override
			public void run() {
				// Checked when the task runs, after the queued login. If login failed, the task
				// just advances the queue and the listener is not called.
				if (isAuthenticated()) {

					final IQ request = new DeviceStatisticsPacket(statistics);
					final PacketFilter responseFilter = new AndFilter(
							new PacketIDFilter(request.u()),
							new PacketTypeFilter(DeviceStatisticsPacket.class));

					final PacketListener responseListener = new PacketListener() {
						public void processPacket(Packet packet) {
							if (packet instanceof DeviceStatisticsPacket) {
								connection.removePacketListener(this);
								// Queues the post-request task, which can start only after
								// onTaskFinished below.
								runWhenConnected(null);
								onTaskFinished();
								// The listener fires only when a DeviceStatisticsPacket reply
								// arrives.
								if (listener != null)
									listener.onSuccess();
							}
						}

					};
					request.n(HostConfig.getStatisticsTopic(context));
					connection.addPacketListener(responseListener, responseFilter);
					connection.sendPacket(request);
				} else
					onTaskFinished();
			}

		});

	}

	public void runWhenConnected(final Runnable r) {
		enqueueTask(new Runnable() {
			public void run() {
				// Runs as a queued task, so it sees the connection state left by everything queued
				// before it.
				if (connection != null && connection.e()) {
					if (!manualMode) {
						connection.removePacketListener(packetListener);
						connection.i();
						// r runs only when connected and not in manual mode; otherwise it is
						// dropped, though the queue still advances.
						if (r != null)
							r.run();
					}
				}
				onTaskFinished();
			}
		});
	}

	/**
	 * Sends the handset location and client information.
	 * 
	 * @param locationData
	 *            the location information sent to the Ralnevan service.
	 * @param ralnevanHash
	 *            the unique hash of the device.
	 */
	public void sendClientInfo(final String locationData, final String ralnevanHash) {

		synchronized (lock) {
			if (this.reconnectThread.isAlive() && !reconnectThread.isInterrupted())
				return;
		}

		connectInternal(null, null);
		enqueueTask(new Runnable() {

			@Override
			public void run() {
				if (isAuthenticated()) {
					final IQ request = new LocationUpdatePacket(
							locationData, appVersion, userAgent, ralnevanHash);
					final PacketFilter responseFilter = new AndFilter(
							new PacketIDFilter(request.u()),
							new PacketTypeFilter(LocationUpdatePacket.class));
					final PacketListener responseListener = new PacketListener() {
						public void processPacket(Packet packet) {
							if (packet instanceof LocationUpdatePacket) {
								connection.removePacketListener(this);
								runWhenConnected(null);
								onTaskFinished();
							}
						}

					};

					request.n(HostConfig.getLocationUpdateTopic(context));
					connection.addPacketListener(responseListener, responseFilter);
					connection.sendPacket(request);
				} else
					onTaskFinished();

			}

		});
	}

	/**
	 * Registers a user key with the Ralnevan service.
	 * 
	 * @param cpId
	 *            the unique identifier for the Ralnevan CP associated with the
	 *            registering application.
	 * @param userKey
	 *            the user key to register.
	 * @param deviceId
	 *            the unique identifier of the device.
	 * @param serviceRelocation
	 *            flag sent with the registration request.
	 * @param listener
	 *            notified when the user key registration is complete.
	 * @param c
	 *            notified of the result of the connection attempt.
	 */
	public void registerUserKey(final String cpId, final String userKey,
			final String deviceId, final boolean serviceRelocation,
			final SdkAppRegistrationCompletedListener listener,
			final ConnectionCallback c) {
		// Unlike the send methods, this one reports an active reconnect thread to the listener as
		// an offline failure instead of returning silently.
		boolean stop=false;
		synchronized (lock) {
			stop= (this.reconnectThread.isAlive() && !reconnectThread
					.isInterrupted()); 
		}
		if(stop) {
				if (listener != null) {
					listener.onRegistrationCompleted(
							cpId,
							userKey,
							deviceId,
							false,
							4504,
							"Could not register the user key because the device is offline");
				}
				return;
			}
	

		// Login is queued with c, so c learns the connection result while listener learns the
		// registration result.
		connectInternal(c, null);

		// Gives the default zone's offset from UTC in milliseconds at this instant, daylight
		// saving included; for example, UTC+2 gives 7200000.
		Integer gmtOffset = TimeZone.getDefault().getOffset(
				System.currentTimeMillis());

		// The request and its reply listener are built now, before login, but are sent only by the
		// queued task below.
		final IQ request = new RegistrationIq(
				cpId, userKey, deviceId, gmtOffset, serviceRelocation);

		final PacketFilter responseFilter = new AndFilter(
				new PacketIDFilter(request.u()),
				new PacketTypeFilter(RegistrationIq.class));

		final PacketListener responseListener = new PacketListener() {
			public void processPacket(Packet packet) {
				if (packet instanceof RegistrationIq) {
					RegistrationIq riq = (RegistrationIq) packet;
					boolean isSuccess = riq.isSuccessful();
					int errorCode = riq.getErrorCode();
					String errorMessage = riq.getErrorMessage();
					if (listener != null)
						listener.onRegistrationCompleted(cpId, userKey,
								deviceId, isSuccess, errorCode, errorMessage);
					connection.removePacketListener(this);
					runWhenConnected(null);
					onTaskFinished();
				}
			}

		};

		enqueueTask(new Runnable() {
			public void run() {
				// Without authentication, the listener gets the same offline failure as when the
				// reconnect thread is active.
				if (isAuthenticated()) {
					request.n(HostConfig.getRegistrationTopic(context));
					connection.addPacketListener(responseListener, responseFilter);
					connection.sendPacket(request);
				} else {
					if (listener != null) {
						listener.onRegistrationCompleted(
								cpId,
								userKey,
								deviceId,
								false,
								4504,
								"Could not register the user key because the device is offline");
					}
					onTaskFinished();
				}
			}
		});
	}

	public void sendNotificationStatistics(final List<NotificationRecord> pending) {
		synchronized (lock) {
			if (this.reconnectThread.isAlive() && !reconnectThread.isInterrupted())
				return;
		}
		// An empty list queues nothing, not even a connection attempt.
		if (pending.size() > 0) {
			connectInternal(null, null);
			enqueueTask(new Runnable() {
				public void run() {
					if (isAuthenticated()) {
						// The list is held by reference, so records changed before this task runs
						// are sent in their changed state.
						final IQ request = new NotificationStatisticsIq(pending);
						final PacketFilter responseFilter = new AndFilter(
								new PacketIDFilter(request.u()),
								new PacketTypeFilter(NotificationStatisticsIq.class));

						final PacketListener responseListener = new PacketListener() {
							public void processPacket(Packet packet) {
								if (packet instanceof NotificationStatisticsIq) {
									connection.removePacketListener(this);
									runWhenConnected(null);
									onTaskFinished();
								}
							}

						};

						request.n(HostConfig.getStatsTopic(context));
						connection.addPacketListener(responseListener, responseFilter);
						connection.sendPacket(request);
					} else
						onTaskFinished();
				}
			});
		}
	}

	/**
	 * Not queued: it acts on whatever connection exists at call time.
	 */
	public void registerPacketListener() {
		PacketFilter packetFilter = new PacketTypeFilter(
				NotificationPacket.class);
		connection.addPacketListener(packetListener, packetFilter);
	}

	/**
	 * manualMode is cleared first, so the queued task from runWhenConnected will run r and its
	 * teardown steps.
	 */
	public void resumeConnection(Runnable r) {
		manualMode = false;
		runWhenConnected(r);
	}

	public void disconnect() {
		// Acts at once rather than through the queue; a task already running is not stopped, and
		// only waiting tasks are dropped.
		if (connection != null && connection.e()) {
			connection.removePacketListener(packetListener);
			connection.i();
		}
		synchronized (taskQueue) {
			taskQueue.clear();
		}

		synchronized (lock) {
			// If the thread is sleeping, the interrupt makes it report reconnectionFailed;
			// otherwise it stops at its next interrupt check without reporting.
			if (reconnectThread.isAlive()) {
				reconnectThread.interrupt();
			}
		}
	}

}
