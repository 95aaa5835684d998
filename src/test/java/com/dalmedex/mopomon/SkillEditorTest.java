/*
 * Exercises MonsterSkillEditorActivity: opening it from the lair or after a new mopomon is
 * created, raising skill levels, viewing a skill's gesture, saving, and resetting. Helpers build
 * each row view fresh from the adapter, so every read reflects the adapter's current data. Every
 * Save click is followed by deliverReply(controller) before its outcome is checked, whether that
 * is a toast, a started activity or stored rows.
 */
package com.dalmedex.mopomon;

import static com.dalmedex.mopomon.AccountSteps.deliverReply;
import static com.dalmedex.mopomon.AccountSteps.logIn;
import static com.dalmedex.mopomon.AccountSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmedex.mopomon.activity.LairActivity;
import com.dalmedex.mopomon.activity.MainMenuActivity;
import com.dalmedex.mopomon.activity.MonsterSkillEditorActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpConnection;
import com.dalmedex.mopomon.utility.PostData;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Job 7: edit skills, from the lair and after creating a mopomon; the level cap and reset. */
public class SkillEditorTest extends AppTest {
	// rows are ordered by skill name: Quake (skill 2), Smash (skill 1)
	private static final int QUAKE = 0, SMASH = 1;

	/**
	 * Opens the lair in edit mode, clicks its skill button, and builds the editor from the intent
	 * the lair started.
	 */
	private static ActivityController<MonsterSkillEditorActivity> editorFromLair() throws Exception {
		Intent menu = new Intent(RuntimeEnvironment.getApplication(), LairActivity.class).putExtra("action", "edit");
		LairActivity lair = Robolectric.buildActivity(LairActivity.class, menu).setup().get();
		lair.findViewById(R.id.LairButtonSkill).performClick();
		return Robolectric.buildActivity(MonsterSkillEditorActivity.class, nextStarted()).setup();
	}

	/**
	 * Builds a new row view for the position each time, so clicks on it act on that position's
	 * data in the adapter.
	 */
	private static View row(MonsterSkillEditorActivity editor, int position) {
		ListView list = editor.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * One IncLevel click per time. Each click spends a skill point unless a cap stops it.
	 */
	private static void raise(MonsterSkillEditorActivity editor, int position, int times) {
		for (int i = 0; i < times; i++) {
			row(editor, position).findViewById(R.id.IncLevel).performClick();
		}
	}

	private static String level(MonsterSkillEditorActivity editor, int position) {
		return ((TextView) row(editor, position).findViewById(R.id.LevelValue)).getText().toString();
	}

	private static String points(MonsterSkillEditorActivity editor) {
		return ((TextView) editor.findViewById(R.id.SkillPointValue)).getText().toString();
	}

	private static Bitmap gesture(String name) throws Exception {
		// Decodes a gesture cell image (empty, one, two or three) from the app's assets for pixel
		// comparison.
		return BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("gfx/gesture/" + name + ".png"));
	}

	@Test
	public void skillsRaisedInTheLairAreSavedAndStored() throws Exception {
		logIn("tamer", "tamer123");
		ActivityController<MonsterSkillEditorActivity> controller = editorFromLair();
		MonsterSkillEditorActivity editor = controller.get();
		assertEquals("1", level(editor, QUAKE));
		assertEquals("2", level(editor, SMASH));
		assertEquals("3", points(editor));
		raise(editor, SMASH, 1);
		assertEquals("3", level(editor, SMASH));
		assertEquals("2", points(editor));

		row(editor, QUAKE).findViewById(R.id.ViewSkill).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("Quake", ((TextView) popup.getContentView().findViewById(R.id.PopupTitle)).getText());
		// Quake's gesture 246 lights cells 2, 4 and 6 as its first, second and third points
		int[] cells = {R.id.Gesture0, R.id.Gesture1, R.id.Gesture2, R.id.Gesture3, R.id.Gesture4, R.id.Gesture5,
				R.id.Gesture6, R.id.Gesture7, R.id.Gesture8};
		String[] shown = {"empty", "empty", "one", "empty", "two", "empty", "three", "empty", "empty"};
		for (int i = 0; i < cells.length; i++) {
			ImageView cell = (ImageView) popup.getContentView().findViewById(cells[i]);
			// sameAs compares bitmaps pixel by pixel, so each cell must show exactly that asset
			// image.
			assertTrue(shown[i] + " at " + i, ((BitmapDrawable) cell.getDrawable()).getBitmap().sameAs(gesture(shown[i])));
		}
		popup.getContentView().findViewById(R.id.Close).performClick();
		assertFalse(popup.isShowing());

		raise(editor, QUAKE, 1);
		editor.findViewById(R.id.Save).performClick();
		deliverReply(controller);
		assertTrue(editor.isFinishing());
		DatabaseHelper db = new DatabaseHelper(editor);
		db.openDataBase();
		Cursor skills = db.getListSkill(1);
		while (skills.moveToNext()) {
			// Skill 1 (Smash) was raised from 2 to 3 and skill 2 (Quake) from 1 to 2, so each
			// stored level is 3 or 2.
			assertEquals(skills.getInt(skills.getColumnIndex("skill_id")) == 1 ? 3 : 2,
					skills.getInt(skills.getColumnIndex("skill_level")));
		}
		skills.close();
		Cursor mopomon = db.getMopomonUser(1);
		mopomon.moveToNext();
		assertEquals(1, mopomon.getInt(mopomon.getColumnIndex("sp")));
		mopomon.close();
		db.close();
	}

	@Test
	public void saveAfterCreationOpensTheMainMenuAndProblemsAreShown() throws Exception {
		logIn("tamer", "tamer123");
		// the extras the stat editor passes after a new mopomon is saved
		Intent fromStat = new Intent(RuntimeEnvironment.getApplication(), MonsterSkillEditorActivity.class)
				.putExtra("from", "stat");
		ActivityController<MonsterSkillEditorActivity> controller =
				Robolectric.buildActivity(MonsterSkillEditorActivity.class, fromStat).setup();
		MonsterSkillEditorActivity editor = controller.get();
		raise(editor, SMASH, 1);
		editor.findViewById(R.id.Save).performClick();
		deliverReply(controller);
		assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		// the screen stays open; reset no longer takes back the saved raise
		editor.findViewById(R.id.Reset).performClick();
		assertEquals("3", level(editor, SMASH));
		assertEquals("2", points(editor));

		// the player spends the points on another phone
		assertTrue(HttpConnection.post("http://www.game-server.example/api/mopomon/skill", Arrays.asList(
				new PostData("method", "update"), new PostData("id", "0000000001"), new PostData("player_id", "0000000001"),
				new PostData("skill_ids", "0000000001"), new PostData("skill_levels", "5"), new PostData("used_sp", "2")))
				.contains("\"error_text\":\"\""));
		raise(editor, SMASH, 1);
		editor.findViewById(R.id.Save).performClick();
		deliverReply(controller);
		assertEquals("Not enough skill points", ShadowToast.getTextOfLatestToast());

		// The reply's data array holds one object while the editor has two skills, hence 2:1 in
		// the message.
		controller.newIntent(new Intent().putExtra("HTTP_RESPONSE", "{\"error_text\":\"\",\"data\":[{}]}"));
		assertEquals("Cannot be saved. Different skill count. 2:1", ShadowToast.getTextOfLatestToast());

		// no answer: the message shows and the loading dialog goes away
		GameServer.setOffline(true);
		editor.findViewById(R.id.Save).performClick();
		deliverReply(controller);
		assertEquals("Internet is not connected", ShadowToast.getTextOfLatestToast());
		// The loading dialog must be hidden even though no reply came.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void levelsStopAtTenAndAtNoPointsAndResetTakesRaisesBack() throws Exception {
		logIn("tamer", "tamer123");
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.updateMopomonSkill(1, 1, 9);
		db.updateMopomonSp(1, 2);
		db.close();
		// Eagetron too learns Smash; Rumble's list still shows it once
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("INSERT INTO monster_skill (monster_id, skill_id, min_level) VALUES (2, 1, 5)");
		raw.close();
		MonsterSkillEditorActivity editor = editorFromLair().get();
		// Two rows show the list keeps one Smash even though a second monster learns it.
		assertEquals(2, editor.getListView().getAdapter().getCount());
		raise(editor, SMASH, 3);
		assertEquals("10", level(editor, SMASH));
		assertEquals("1", points(editor));
		raise(editor, QUAKE, 2);
		assertEquals("2", level(editor, QUAKE));
		assertEquals("0", points(editor));

		editor.findViewById(R.id.Reset).performClick();
		assertEquals("9", level(editor, SMASH));
		assertEquals("1", level(editor, QUAKE));
		assertEquals("2", points(editor));
	}
}
