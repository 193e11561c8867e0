package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The registrar's answers to failed, unanswered and refused registrations, with the push server's
 * answers given by a scripted XmppManager.
 */
@RunWith(RobolectricTestRunner.class)
public class UserKeyRegistrarTest {
	/**
	 * Ordered record of register calls, listener answers and settings callbacks, compared through
	 * its toString.
	 */
	private final List<String> log = new ArrayList<String>();
	/** The server's next answers: {errorCode, errorMessage}; none left means no answer at all. */
	private final List<Object[]> answers = new ArrayList<Object[]>();
	private AppRegistry registry;
	private UserKeyRegistrar registrar;

	@Before
	public void setUp() {
		// Runs each task on the calling thread, so registration happens inside setUserKey. submit
		// returns null because nothing waits on the Future.
		MainService.TaskRunner inline = new MainService.TaskRunner() {
			public Future<?> submit(Runnable task) {
				task.run();
				return null;
			}

			public void start() {
			}

			public void stop() {
			}

			public void init() {
			}

			public void shutdown() {
			}
		};
		// Only registerUserKey is replaced. It reports connected, then answers from answers in
		// order. With none left the listener is never called, and that is how the timeout case is
		// made.
		XmppManager server = new XmppManager(RuntimeEnvironment.getApplication(), null, inline) {
			@Override
			public void registerUserKey(String cpId, String userKey, String deviceId, boolean relocation,
					SdkAppRegistrationCompletedListener listener, ConnectionCallback c) {
				log.add("register " + userKey);
				c.onConnected();
				if (!answers.isEmpty()) {
					Object[] answer = answers.remove(0);
					int code = (Integer) answer[0];
					// Code 0 counts as success; any other code is a failure passed on with its
					// message.
					listener.onRegistrationCompleted(cpId, userKey, deviceId, code == 0, code, (String) answer[1]);
				}
			}
		};
		registry = new AppRegistry(RuntimeEnvironment.getApplication(), inline);
		ConfiguredApp app = new ConfiguredApp();
		app.setCpId("cp");
		registry.addApp(app);
		// The registrar's delayed retries and timeouts are posted to this main-looper handler, so
		// they run only as idle() moves that looper's clock.
		registrar = new UserKeyRegistrar(server, registry, "device", new Handler(Looper.getMainLooper()),
				new MainService.SettingsListener() {
					public void onTrackingChanged(String cpId, boolean isOn, int freq) {
						log.add("tracking " + cpId);
					}

					public void onNotificationsChanged(String cpId, boolean isOn) {
						log.add("notifications " + cpId);
					}
				});
	}

	private void setUserKey(String key) throws Exception {
		registrar.setUserKey("cp", key, false, new ISetUserKeyListener.Stub() {
			public void onUserKeySet(String userKey) {
			}

			public void onUserKeyRegistered(String userKey, boolean registered, String details) {
				log.add("answer " + registered + " " + details);
			}
		});
	}

	/**
	 * idleFor advances the main looper's clock and runs the delayed posts that fall due within the
	 * span.
	 */
	private void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void failureWithoutMessageIsRetriedAfterTheRetryDelay() throws Exception {
		// A 5000 failure with a null message, then success. The retry is expected at 60 s, not at
		// 59.
		answers.add(new Object[] {5000, null});
		answers.add(new Object[] {0, ""});
		setUserKey("k1");
		idle(59);
		assertEquals("[register k1, answer false null]", log.toString());
		idle(1);
		assertEquals("[register k1, answer false null, register k1, answer true ]", log.toString());
		assertEquals("k1", registry.findAppByCpId("cp").getUserKey());
	}

	@Test
	public void unansweredRequestTimesOutAfterTenSecondsAndIsSentAgain() throws Exception {
		// Nothing is queued in answers, so no answer comes until the registrar's own timeout.
		setUserKey("k2");
		idle(9);
		assertEquals("[register k2]", log.toString());
		idle(1);
		assertEquals("[register k2, answer false The user key registration request has timed out., register k2]",
				log.toString());
	}

	@Test
	public void error2003MarksTheAppInvalidWithoutRetry() throws Exception {
		// Code 2003 turns tracking and notifications off for the app before the answer. 2000 s of
		// idling shows that no second register follows.
		answers.add(new Object[] {2003, "Unknown cp id"});
		setUserKey("k3");
		idle(2000);
		assertEquals("[register k3, tracking cp, notifications cp, answer false Unknown cp id]", log.toString());
		assertFalse(registry.findAppByCpId("cp").isValid());
	}

	@Test
	public void resyncSendsThePendingKeyOfAnAppNeverConfirmedAndPassesAnAppWithoutCpId() throws Exception {
		// An app with no cp id is added to show that resync passes over it.
		registry.addApp(new ConfiguredApp());
		registry.findAppByCpId("cp").setPendingUserKey("k4");
		assertNull(registry.findAppByCpId("other"));
		registrar.resyncUserKeys();
		assertEquals("[register k4]", log.toString());
	}
}
