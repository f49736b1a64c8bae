package com.selbeno.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeno.mall.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.com.selbeno.app.R;

/** Steps the my-centre, order and address tests share. */
final class CentreSteps {
	/** The seeded user. */
	static final String USER = "13800000000";

	private CentreSteps() {
	}

	/** Logs the seeded user in on a new LoginActivity, as the user does. */
	static void login(Host host) {
		login(host, Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	static void login(Host host, LoginActivity login) {
		// CountDownService logs in again 1 s after it starts; that new session would cut the requests of this
		// one, so it is let pass while still logged out.
		long due = System.currentTimeMillis() + 1500;
		host.idleUntil(() -> System.currentTimeMillis() >= due);
		((TextView) login.findViewById(R.id.username)).setText(USER);
		((TextView) login.findViewById(R.id.pwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		host.idleUntil(host.app::hasLogin);
	}

	/** Hands a finished screen's result back to the screen that asked for it, as Android would. */
	static void handBack(Activity caller, Activity done) {
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The text of the app's latest toast (SelbenoUtils.showCustomToast). */
	static String toast() {
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast));
	}

	static String text(Object textView) {
		return ((TextView) textView).getText().toString();
	}

	/** The rows of a list, without its header and footer rows. */
	static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
