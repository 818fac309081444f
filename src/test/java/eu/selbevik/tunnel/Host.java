package eu.selbevik.tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: runs the app as Android would, with the real AppService behind bindService. */
class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AppService bindService() {
		AppService service = Robolectric.setupService(AppService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AppService.class), service.onBind(null));
		return service;
	}

	/** MainActivity as the launcher starts it, resolved from the manifest. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		String name = app().getPackageManager().resolveActivity(i, 0).activityInfo.name;
		i.setClassName(app(), name);
		return Robolectric.buildActivity((Class<MainActivity>) Class.forName(name), i).setup();
	}

	/** Starts the activity that a started for a result, and hands its result back to a. */
	static <T extends Activity> ActivityController<T> startedBy(Activity a, Class<T> cls) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		if (!i.getComponent().getClassName().equals(cls.getName())) throw new AssertionError(i.toString());
		return Robolectric.buildActivity(cls, i).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads (watchdog, runners, tasks) post, then runs the main looper. */
	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
	}
}
