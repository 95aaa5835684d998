/*
 * Logs in as the player without a mopomon and drives the monster selection screen that follows.
 * The gallery must show the three monsters with their names, images and frames, and the guide
 * button must open the guide. Clicking the selected monster opens the stat editor in "set" mode
 * for that monster.
 */
package com.dalmedex.mopomon;

import static com.dalmedex.mopomon.AccountSteps.logIn;
import static com.dalmedex.mopomon.AccountSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmedex.mopomon.activity.GuideActivity;
import com.dalmedex.mopomon.activity.MonsterSelectionActivity;
import com.dalmedex.mopomon.activity.MonsterStatEditorActivity;
import com.dalmedex.mopomon.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 4: a player without a mopomon chooses a monster. */
public class MonsterSelectionTest extends AppTest {

	@Test
	public void galleryShowsEveryMonsterAndTheSelectedOneOpensTheStatEditor() throws Exception {
		MonsterSelectionActivity selection = Robolectric.buildActivity(MonsterSelectionActivity.class,
				logIn("rookie", "rookie123")).setup().get();
		Gallery gallery = (Gallery) selection.findViewById(R.id.Gallery);
		String[] names = {"Doomsdey", "Eagetron", "Windillo"};
		// One frame per monster in gallery order, checked by the resource each item's background
		// was made from.
		int[] frames = {R.drawable.framestrenght, R.drawable.framespeed, R.drawable.framemagic};
		assertEquals(3, gallery.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View item = gallery.getAdapter().getView(i, null, gallery);
			assertEquals(names[i], ((TextView) item.findViewById(R.id.description)).getText().toString());
			assertNotNull(((BitmapDrawable) ((ImageView) item.findViewById(R.id.monsterImage)).getDrawable()).getBitmap());
			assertNotNull(((BitmapDrawable) ((ImageView) item.findViewById(R.id.elemenImage)).getDrawable()).getBitmap());
			assertEquals(frames[i], shadowOf(item.findViewById(R.id.frameMonster).getBackground()).getCreatedFromResId());
		}

		selection.findViewById(R.id.GuideButton).performClick();
		assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

		gallery.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// With position 1 selected, a click on position 2 starts nothing; only a click on the
		// selected item chooses a monster.
		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		assertNull(shadowOf(selection).getNextStartedActivity());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		Intent editor = nextStarted();
		assertEquals(MonsterStatEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("set", editor.getStringExtra("action"));
		// Position 1, Eagetron, is sent as monsterId 2.
		assertEquals(2, editor.getIntExtra("monsterId", 0));
	}
}
