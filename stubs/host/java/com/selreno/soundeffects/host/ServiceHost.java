package com.selreno.soundeffects.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Host-side stand-in for the part of the Android system that runs services. Robolectric only
 * records startService and bindService calls; this delivers them as the system would: one
 * instance per service class, created on its first start or bind and kept, every start intent
 * handed to onStartCommand, binds answered with the service's onBind binder, and a service that
 * stopped itself destroyed (a later start creates a new one). Call run() whenever the app may have
 * started or bound services; it idles the main looper and may be called again and again.
 */
public final class ServiceHost {

	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Set<ServiceConnection> answered = Collections.newSetFromMap(new IdentityHashMap<>());
	private static Application application;
	private static ComponentName boundName;
	private static IBinder boundBinder;
	private static int startId;

	private ServiceHost() {
	}

	/** Delivers every recorded start and bind of the app's services until none is left. */
	public static synchronized void run(Application app) {
		if (app != application) {
			// a new test's application: the old one's services are gone with it
			running.clear();
			answered.clear();
			boundName = null;
			boundBinder = null;
			application = app;
		}
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			destroyStoppedServices();
			// Connections bound since the last round got no binder if no service was there yet.
			List<ServiceConnection> unanswered = new ArrayList<>();
			for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
				if (answered.contains(connection))
					continue;
				if (boundBinder == null)
					unanswered.add(connection);
				else
					answered.add(connection);
			}
			boolean started = false;
			Intent intent;
			// bindService records its intent among the started ones too: each creates the service
			while ((intent = shadowApp.getNextStartedService()) != null) {
				ServiceController<? extends Service> controller = controllerFor(app, intent);
				if (controller != null) {
					controller.withIntent(intent).startCommand(0, ++startId);
					started = true;
				}
			}
			for (ServiceConnection connection : unanswered) {
				if (boundBinder != null) {
					connection.onServiceConnected(boundName, boundBinder);
					answered.add(connection);
				}
			}
			if (!started)
				break;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T get(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls);
		return controller == null ? null : (T) controller.get();
	}

	private static void destroyStoppedServices() {
		for (Class<?> cls : new ArrayList<>(running.keySet())) {
			ServiceController<? extends Service> controller = running.get(cls);
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				running.remove(cls);
				// binds from now on wait for the next instance
				answered.clear();
				boundName = null;
				boundBinder = null;
				shadowOf(application).setComponentNameAndServiceForBindService(null, null);
			}
		}
	}

	private static ServiceController<? extends Service> controllerFor(Application app, Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null || info.serviceInfo == null)
				return null;
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		Class<? extends Service> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
		ServiceController<? extends Service> controller = running.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			running.put(cls, controller);
			// later binds are answered by Robolectric itself with this instance's binder
			boundName = component;
			boundBinder = controller.get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindService(boundName, boundBinder);
		}
		return controller;
	}
}
