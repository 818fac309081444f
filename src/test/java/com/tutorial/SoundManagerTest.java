/*
 * Checks under Robolectric that SoundManager plays an added sound once and then looped. It reads
 * the private mSoundPool field through reflection and inspects the shadow pool's recorded
 * playbacks for the resource id.
 */
package com.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

	@Test
	public void addedSoundPlaysOnceLoopedAndStops() throws Exception {
		SoundManager sounds = new SoundManager(RuntimeEnvironment.getApplication());
		// The pool is reachable only by reflection, so renaming the field breaks this test.
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		ShadowSoundPool shadow = shadowOf((SoundPool) pool.get(sounds));
		int resource = 0x7f020000;
		sounds.addSound(5, resource);
		sounds.playSound(5);
		assertEquals(1, shadow.getResourcePlaybacks(resource).size());
		// Playbacks are recorded in call order: index 0 is the single play with loop 0, and index
		// 1 is the looped play with -1.
		assertEquals(0, shadow.getResourcePlaybacks(resource).get(0).loop);
		int stream = sounds.playLoopedSound(5);
		assertEquals(-1, shadow.getResourcePlaybacks(resource).get(1).loop);
		// No assertion follows, so this only checks that stopping the returned stream id does not
		// throw.
		sounds.stop(stream);
	}
}
