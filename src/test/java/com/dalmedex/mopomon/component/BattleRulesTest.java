/*
 * Checks the battle rules against the app's database under Robolectric. Before each test,
 * loadMonsters creates and opens the database, inserts a tamer's monster and two skills for it,
 * closes it, and builds that monster and dungeon monsters 1 and 3, with Rumble and Doomsdey set as
 * each other's enemy. Randomness is pinned by giving a monster a Random from draws, and act
 * retries doAction until the wanted skill is chosen.
 */
package com.dalmedex.mopomon.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dalmedex.mopomon.AppTest;
import com.dalmedex.mopomon.model.DatabaseHelper;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules a PVM battle rests on, with the monsters built from the database as the battle builds them. */
public class BattleRulesTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private Mopomon rumble;
	private DungeonMonster doomsdey, windillo;

	@Before
	public void loadMonsters() throws Exception {
		DatabaseHelper db = new DatabaseHelper(context);
		db.createDataBase();
		db.openDataBase();
		// tamer's Rumble (level 2, str/int/vit/dex/spd/sta 8/6/5/4/5/6, Smash level 2, Quake level 1) as login stores it
		db.insertMopomon(1, 1, 1, "Rumble", 0, 2, 1, 250, 30, 8, 6, 5, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3);
		db.insertMopomonSkill(1, 1, 2, 1);
		db.insertMopomonSkill(1, 2, 1, 2);
		db.close();
		rumble = new Mopomon(context, 1);
		doomsdey = new DungeonMonster(context, 1);
		windillo = new DungeonMonster(context, 3);
		// Damage and hit rolls below are worked against the enemy set here, so every test starts
		// with these two facing each other.
		rumble.setEnemy(doomsdey);
		doomsdey.setEnemy(rumble);
	}

	@Test
	public void subStatsFollowFromStatsLevelAndMonster() {
		assertEquals(13, rumble.getAttack());
		assertEquals(9, rumble.getMagicAttack());
		assertEquals(5, rumble.getFlee());
		assertEquals(8, rumble.getAccuracy());
		assertEquals(7, rumble.getDefense());
		assertEquals(4.9f, rumble.getDefensePercent(), 1e-4);
		assertEquals(8, rumble.getMagicDefense());
		assertEquals(183, rumble.getMaxHP());
		assertEquals(29, rumble.getMaxMP());
		assertEquals(100, rumble.getMaxED());
		// a level 2 dungeon monster gets twice its monster's multipliers (Windillo: int 2) on its row
		assertEquals(18, windillo.getMagicAttack());
		assertEquals(14, windillo.getMagicDefense());
		assertEquals(173, windillo.getMaxHP());
		assertEquals(68, windillo.getMaxMP());
		assertEquals(85, windillo.getMaxED());
		assertEquals(123, doomsdey.getMaxHP());
		assertEquals("Doomsdey LVL 1", doomsdey.getName());
	}

	@Test
	public void dungeonMonsterRowNamesItsElementAndIcon() {
		DatabaseHelper db = new DatabaseHelper(context);
		// Only opens, because the @Before method has already created the database for this test.
		db.openDataBase();
		Cursor windilloRow = db.getDungeonMonster(3);
		assertTrue(windilloRow.moveToNext());
		assertEquals("wind", windilloRow.getString(windilloRow.getColumnIndex("element_name")));
		assertEquals("wind.png", windilloRow.getString(windilloRow.getColumnIndex("element_icon")));
		windilloRow.close();
		db.close();
	}

	@Test
	public void skillDamageHitsOrMissesAndDefenceCutsIt() {
		// accuracy 8 - flee 3 + 80: a draw of 84 hits, 85 misses
		rumble.random = draws(84);
		for (int i = 0; i < 20; i++) {
			// Smash worked out: 3.6 × 13 = 46.8, ±10 % gives 42.12 to 51.48, less 4.9 % gives
			// 40.06 to 48.96, and less 7 gives 33.06 to 41.96, hence 33 to 41.
			int damage = rumble.calculateSkillDamage("036");
			// Smash level 2: 3.6 * attack 13 +-10 %, less 4.9 % and defence 7
			assertTrue(damage + "", damage >= 33 && damage <= 41);
			assertEquals(damage, rumble.getLastSkillDamage());
			// Quake worked out: 27 spread to 22.95 to 31.05, then 21.83 to 29.53, and less 3 gives
			// 18.83 to 26.53, hence 18 to 26.
			damage = rumble.calculateSkillDamage("246");
			// Quake: 3.0 * magic attack 9 +-15 %, less 4.9 % and magic defence 3
			assertTrue(damage + "", damage >= 18 && damage <= 26);
		}
		// One above the last hitting value, so the skill misses and the recorded damage is also 0.
		rumble.random = draws(85);
		assertEquals(0, rumble.calculateSkillDamage("036"));
		assertEquals(0, rumble.getLastSkillDamage());

		rumble.setEnemy(windillo);
		// 0 is the lowest possible roll, so every skill from both monsters hits.
		rumble.random = draws(0);
		doomsdey.setEnemy(windillo);
		doomsdey.random = draws(0);
		for (int i = 0; i < 20; i++) {
			// Windillo's magic defence 14
			int damage = rumble.calculateSkillDamage("246");
			// The same 21.83 to 29.53 less 14 gives 7.83 to 15.53, hence 7 to 15.
			assertTrue(damage + "", damage >= 7 && damage <= 15);
			// at most 9.9 against 14: a hit still deals 1
			assertEquals(1, doomsdey.calculateSkillDamage("246"));
		}
	}

	@Test
	public void dungeonMonsterChoosesSkillsByItsBehaviourPoints() {
		// Smash: aggresive 3, defensive 1; Quake: aggresive 2, defensive 3
		assertArrayEquals(new String[] {"036", "246"}, doomsdey.getSkillCodes());
		// Index 0 is Smash and 1 is Quake, so these sums count how often Quake was picked.
		int aggresive = 0, defensive = 0;
		// 2000 rounds give expected sums of 2/5 × 2000 = 800 and 3/4 × 2000 = 1500, and the checks
		// below allow 100 either way.
		for (int i = 0; i < 2000; i++) {
			aggresive += doomsdey.randomizeSkillIndexBasedOnType("aggresive");
			defensive += doomsdey.randomizeSkillIndexBasedOnType("defensive");
			assertEquals(0, doomsdey.randomizeSkillIndexBasedOnType("calm"));
		}
		// each point is one draw: Quake takes 2 of 5 aggresive draws and 3 of 4 defensive ones
		assertTrue(aggresive + "", aggresive > 700 && aggresive < 900);
		assertTrue(defensive + "", defensive > 1400 && defensive < 1600);
	}

	@Test
	public void dungeonMonsterGestureTimeAndShakesFillThreeSeconds() {
		assertEquals(1.5f, doomsdey.calculateTotalGestureTimeWithOffsetCalculation(0.5f, 0, 0, 3), 1e-6);
		for (int i = 0; i < 50; i++) {
			// Smash's three gestures of 0.5 s, each -0.1 to +0.2 s off, then shakes of 0.5 s till 3 s
			int shakes = doomsdey.enemyCalculateShakeCountInFreeTime(0);
			float time = doomsdey.getCalculatedGestureTime();
			// The bounds are 3 × 0.4 = 1.2 s and 3 × 0.7 = 2.1 s.
			assertTrue(time + "", time >= 1.2f && time <= 2.1f);
			// Shakes fill what is left of 3 s, rounded down: 1.5 s leaves 1.5 s for 3 shakes, and
			// 2.1 s leaves 0.9 s for 1.
			assertEquals((int) Math.floor((3 - time) / 0.5f), shakes);
		}
	}

	@Test
	public void dungeonMonsterDropsASkillItCannotPay() {
		// with no points for its behaviour it always takes Smash (ED 15, MP 0)
		doomsdey.setBehaviour("calm");
		assertEquals(0, act(15, 0, "036"));
		assertTrue(doomsdey.isShakeAndSkill());
		// 10 ED: the first shake's 5 ED pays the rest
		assertEquals(0, act(10, 0, "036"));
		assertTrue(doomsdey.isShake() && doomsdey.isShakeAndSkill());

		doomsdey.setBehaviour("defensive");
		// Quake (ED 20, MP 8): three shakes at most can't make 20 ED from 0, so it only shakes
		assertEquals(-1, act(0, 23, "246"));
		assertTrue(doomsdey.isShake());
		// 90 ED is plenty, but MP 7 is one short of Quake's 8, so again -1; at MP 8 it returns
		// index 1.
		assertEquals(-1, act(90, 7, "246"));
		assertEquals(1, act(90, 8, "246"));
	}

	/** Lets the dungeon monster act with the given ED and MP until it has chosen the skill of the code. */
	private int act(int ed, int mp, String code) {
		// Each of up to 200 tries starts from the given ED and MP with both shake flags cleared,
		// so nothing left by an earlier try carries over; if no try picks the code, the test fails
		// instead of looping.
		for (int i = 0; i < 200; i++) {
			doomsdey.currentED = ed;
			doomsdey.currentMP = mp;
			doomsdey.setShake(false);
			doomsdey.setShakeAndSkill(false);
			doomsdey.doAction();
			if (doomsdey.lastSkill.getCode().equals(code)) {
				return doomsdey.getSkillIndex();
			}
		}
		throw new AssertionError("never chose " + code);
	}

	/**
	 * Only nextInt(int) is overridden, so it returns draw whatever the bound, while the other
	 * Random methods stay random.
	 */
	private static Random draws(final int draw) {
		return new Random() {
			@Override
			public int nextInt(int bound) {
				return draw;
			}
		};
	}
}
