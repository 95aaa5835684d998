/*
 * Tests MonsterStatEditorActivity in both modes: creating a new mopomon from a chosen monster
 * (action "set") and editing the logged-in player's mopomon from the lair. Stat buttons are
 * clicked the given number of times, and shown values are read back as trimmed text. Every save is
 * followed by deliverReply(controller), and only then is the stored row read through
 * DatabaseHelper.
 */
package com.dalmedex.mopomon;

import static com.dalmedex.mopomon.AccountSteps.deliverReply;
import static com.dalmedex.mopomon.AccountSteps.logIn;
import static com.dalmedex.mopomon.AccountSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmedex.mopomon.activity.LairActivity;
import com.dalmedex.mopomon.activity.MonsterSkillEditorActivity;
import com.dalmedex.mopomon.activity.MonsterStatEditorActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.utility.MopomonApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: create a mopomon and edit its stats; the point cost rule and the derived values. */
public class StatEditorTest extends AppTest {

	/**
	 * monsterId picks the monster the new mopomon is made from. Monster 2 later brings Talon Dive
	 * and Thunderbolt into the skill editor.
	 */
	private static ActivityController<MonsterStatEditorActivity> newMopomonEditor(int monsterId) {
		// the extras the monster selection passes
		Intent set = new Intent(RuntimeEnvironment.getApplication(), MonsterStatEditorActivity.class)
				.putExtra("monsterId", monsterId).putExtra("action", "set");
		return Robolectric.buildActivity(MonsterStatEditorActivity.class, set).setup();
	}

	private static ActivityController<MonsterStatEditorActivity> editorFromLair() throws Exception {
		Intent menu = new Intent(RuntimeEnvironment.getApplication(), LairActivity.class).putExtra("action", "edit");
		LairActivity lair = Robolectric.buildActivity(LairActivity.class, menu).setup().get();
		lair.findViewById(R.id.LairButtonStatus).performClick();
		// Builds the editor from the intent the lair started when its status button was clicked.
		return Robolectric.buildActivity(MonsterStatEditorActivity.class, nextStarted()).setup();
	}

	private static void click(Activity screen, int button, int times) {
		for (int i = 0; i < times; i++) {
			screen.findViewById(button).performClick();
		}
	}

	private static String text(Activity screen, int view) {
		// Trims the text so surrounding spaces in a view do not affect the comparison.
		return ((TextView) screen.findViewById(view)).getText().toString().trim();
	}

	private static Cursor storedMopomon(DatabaseHelper db, int id) {
		// Opens the database and fails unless the mopomon's row exists. The caller closes both the
		// cursor and the helper.
		db.openDataBase();
		Cursor mopomon = db.getMopomonUser(id);
		assertTrue(mopomon.moveToNext());
		return mopomon;
	}

	@Test
	public void newMopomonIsSavedAndTheSkillEditorOpens() throws Exception {
		logIn("rookie", "rookie123");
		ActivityController<MonsterStatEditorActivity> controller = newMopomonEditor(2);
		MonsterStatEditorActivity editor = controller.get();
		assertEquals("24", text(editor, R.id.DescPointVal));
		click(editor, R.id.IncStatStr, 3);

		click(editor, R.id.SaveUpdateStat, 1);
		assertEquals("Please fill your mopomon name", ShadowToast.getTextOfLatestToast());
		((TextView) editor.findViewById(R.id.MonsterNameTextField)).setText("Sparky");
		click(editor, R.id.SaveUpdateStat, 1);
		deliverReply(controller);
		Intent next = nextStarted();
		assertEquals(MonsterSkillEditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("stat", next.getStringExtra("from"));
		assertTrue(editor.isFinishing());

		MopomonApplication app = (MopomonApplication) RuntimeEnvironment.getApplication();
		assertEquals(3, app.getMopomonId());
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor mopomon = storedMopomon(db, 3);
		assertEquals("Sparky", mopomon.getString(mopomon.getColumnIndex("name")));
		assertEquals(2, mopomon.getInt(mopomon.getColumnIndex("player_id")));
		assertEquals(4, mopomon.getInt(mopomon.getColumnIndex("str")));
		assertEquals(21, mopomon.getInt(mopomon.getColumnIndex("ap")));
		mopomon.close();
		db.close();

		MonsterSkillEditorActivity skills = Robolectric.buildActivity(MonsterSkillEditorActivity.class, next).setup().get();
		ListView list = skills.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Talon Dive", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.SkillName)).getText());
		assertEquals("Thunderbolt", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.SkillName)).getText());
		assertEquals("3", text(skills, R.id.SkillPointValue));
	}

	@Test
	public void statsEditedFromTheLairAreSavedAndStored() throws Exception {
		logIn("tamer", "tamer123");
		ActivityController<MonsterStatEditorActivity> controller = editorFromLair();
		MonsterStatEditorActivity editor = controller.get();
		assertEquals("Rumble", text(editor, R.id.MonsterName));
		assertEquals("8", text(editor, R.id.CurrMonStr));
		assertEquals("2", text(editor, R.id.DescPointVal));
		click(editor, R.id.IncStatStr, 2);
		assertEquals("0", text(editor, R.id.DescPointVal));

		click(editor, R.id.SaveUpdateStat, 1);
		deliverReply(controller);
		assertEquals("Mopomon Stats Updated", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		DatabaseHelper db = new DatabaseHelper(editor);
		Cursor mopomon = storedMopomon(db, 1);
		assertEquals(10, mopomon.getInt(mopomon.getColumnIndex("str")));
		assertEquals(0, mopomon.getInt(mopomon.getColumnIndex("ap")));
		mopomon.close();
		db.close();
	}

	@Test
	public void pointsCostOneMorePerTenAndResetRefundsThem() throws Exception {
		logIn("rookie", "rookie123");
		MonsterStatEditorActivity editor = newMopomonEditor(1).get();
		click(editor, R.id.IncStatStr, 10);
		assertEquals("11", text(editor, R.id.CurrMonStr));
		assertEquals("14", text(editor, R.id.DescPointVal));
		click(editor, R.id.IncStatStr, 1);
		assertEquals("12", text(editor, R.id.DescPointVal));
		click(editor, R.id.DecStatStr, 2);
		assertEquals("10", text(editor, R.id.CurrMonStr));
		assertEquals("15", text(editor, R.id.DescPointVal));
		click(editor, R.id.DecStatSpd, 1);
		assertEquals("1", text(editor, R.id.CurrMonSpd));
		click(editor, R.id.IncStatVit, 16);
		assertEquals("13", text(editor, R.id.CurrMonVit));
		assertEquals("1", text(editor, R.id.DescPointVal));

		click(editor, R.id.ResetUpdateStat, 1);
		assertEquals("24", text(editor, R.id.DescPointVal));
		assertEquals("1", text(editor, R.id.CurrMonStr));
		assertEquals("1", text(editor, R.id.CurrMonVit));
	}

	@Test
	public void derivedValuesFollowTheStatsAndTheLevel() throws Exception {
		logIn("tamer", "tamer123");
		MonsterStatEditorActivity editor = editorFromLair().get();
		// Rumble: level 2 Doomsdey, str/int/vit/dex/spd/sta 8/6/5/4/5/6
		int[] views = {R.id.DescHpVal, R.id.DescMpVal, R.id.DescStaVal, R.id.DescEvaVal, R.id.DescAccVal,
				R.id.DescAtkVal, R.id.DescDefVal, R.id.DescMatkVal, R.id.DescMdefVal};
		String[] shown = {"183", "29", "100", "5", "4", "8", "5", "6", "6"};
		for (int i = 0; i < views.length; i++) {
			assertEquals(shown[i], text(editor, views[i]));
		}
		click(editor, R.id.IncStatStr, 2);
		assertEquals("11", text(editor, R.id.DescAtkVal));
	}
}
