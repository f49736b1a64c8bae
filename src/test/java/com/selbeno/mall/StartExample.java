package com.selbeno.mall;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.selbeno.app.R;

/**
 * The start: the app launched the way its users launch it, under Robolectric against the shop API
 * replacement. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		Host host = new Host();
		System.out.println("shop API replacement at " + host.server.url());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("started " + welcome.getClass().getSimpleName());
		// The user's part: on the first launch, the guide's last page has the "立即体验" button.
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		host.idleUntil(() -> {
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			return lastButton(pager) != null;
		});
		lastButton(pager).performClick();

		PortalActivity portal = host.startNext(PortalActivity.class);
		System.out.println("started " + portal.getClass().getSimpleName());
		host.idleUntil(() -> {
			ListView list = (ListView) portal.findViewById(android.R.id.list);
			return list != null && list.getCount() > 0;
		});
		System.out.println("the portal shows its topics from " + host.server.url());
		host.stop();
	}

	private static Button lastButton(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				Button button = lastButton(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
