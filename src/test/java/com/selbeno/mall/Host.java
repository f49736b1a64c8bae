package com.selbeno.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.service.CountDownService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import shopstub.ShopApiServer;

/**
 * The host's part of a run, which Robolectric leaves out: the shop API replacement on 127.0.0.1 with the
 * app pointed at it, CountDownService created for the starts and binds the screens make, each start
 * delivered to its onStartCommand, and the activities the app asks for started, as Android would.
 */
public class Host {
	public final ShopApiServer server = ShopApiServer.start(0);
	public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	public final ServiceController<CountDownService> service;
	private final long created = System.currentTimeMillis();
	private int startId;

	public Host() {
		try {
			// Preferences keeps the first application it was given; each run has a new one.
			Field field = Preferences.class.getDeclaredField("preferences");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// A device has an id; the requests carry it as "uuid".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		app.getSharedPreferences("Selbeno.Account", Context.MODE_PRIVATE).edit()
				.putString("api_url", server.url()).commit();
		service = Robolectric.buildService(CountDownService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CountDownService.class), service.get().onBind(null));
	}

	/** Runs the main looper until the condition holds, waiting for the server's replies. */
	public void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			deliverStarts();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Starts the next activity the app asked for, which must be of the given type. */
	public <T extends Activity> T startNext(Class<T> type) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				T activity = Robolectric.buildActivity(type, intent).setup().get();
				deliverStarts();
				shadowOf(Looper.getMainLooper()).idle();
				return activity;
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Hands each start of CountDownService that the screens made to the one service's onStartCommand. */
	private void deliverStarts() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(CountDownService.class.getName())) {
				service.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	public void stop() {
		// The service's re-login timer first fires a second after it starts: let that happen in this run,
		// before the service is destroyed.
		while (System.currentTimeMillis() - created < 1500) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		service.destroy();
		server.stop();
	}
}
