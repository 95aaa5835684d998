-- The game database that DatabaseHelper copies from assets/mopomon.sqlite: schema, then seed data.
-- The build makes the file with: sqlite3 mopomon.sqlite ".read src/main/sql/mopomon.sql"

CREATE TABLE element (id INTEGER PRIMARY KEY, name TEXT, icon TEXT);

-- type: 0 strength, 1 speed, 2 magic. frame_*: frames of each stance row of the 7x8 sprite sheet.
CREATE TABLE monster (
	id INTEGER PRIMARY KEY, name TEXT, type INTEGER, element_id INTEGER, icon TEXT, sprite TEXT,
	base_hp INTEGER, base_mp INTEGER, base_ed INTEGER,
	multiplier_hp INTEGER, multiplier_mp INTEGER, multiplier_ed INTEGER,
	multiplier_str INTEGER, multiplier_int INTEGER, multiplier_vit INTEGER,
	multiplier_dex INTEGER, multiplier_spd INTEGER, multiplier_sta INTEGER,
	frame_idle INTEGER, frame_casting INTEGER, frame_run INTEGER, frame_lightatk INTEGER,
	frame_heavyatk INTEGER, frame_lose INTEGER, frame_tired INTEGER, frame_levelup INTEGER,
	sound_idle TEXT, sound_casting TEXT, sound_run TEXT, sound_lightatk TEXT,
	sound_heavyatk TEXT, sound_lose TEXT, sound_tired TEXT, sound_levelup TEXT
);

-- code: the gesture, one digit 0-8 per grid point in order. type: NORMAL (physical) or MAGIC.
-- movement_type: RUN, CAST or RUNBACK; movement_start/end: corners ENEMY_* or SELF_* (TL, TR, BL, BR).
CREATE TABLE skill (
	id INTEGER PRIMARY KEY, name TEXT, type TEXT, element_id INTEGER, code TEXT,
	icon TEXT, sprite TEXT, frame INTEGER, sound TEXT,
	movement_type TEXT, movement_start TEXT, movement_end TEXT,
	movement_start_x INTEGER, movement_start_y INTEGER, movement_end_x INTEGER, movement_end_y INTEGER,
	movement_angle REAL, movement_time INTEGER,
	aggresive_point INTEGER, defensive_point INTEGER
);

CREATE TABLE effect (
	id INTEGER PRIMARY KEY, name TEXT, type TEXT, "trigger" TEXT, start TEXT, requirement TEXT,
	duration INTEGER, value INTEGER, value_percent INTEGER,
	str INTEGER, str_percent INTEGER, int INTEGER, int_percent INTEGER,
	spd INTEGER, spd_percent INTEGER, dex INTEGER, dex_percent INTEGER,
	sta INTEGER, sta_percent INTEGER, vit INTEGER, vit_percent INTEGER,
	atk INTEGER, atk_percent INTEGER, matk INTEGER, matk_percent INTEGER,
	def INTEGER, def_percent INTEGER, mdef INTEGER, mdef_percent INTEGER,
	acc INTEGER, acc_percent INTEGER, eva INTEGER, eva_percent INTEGER,
	hp INTEGER, hp_percent INTEGER, mp INTEGER, mp_percent INTEGER,
	ed INTEGER, ed_percent INTEGER
);

-- One row per skill and level: damage multiplier, random spread in percent (range), costs.
CREATE TABLE skill_attribute (
	skill_id INTEGER, level INTEGER, multiplier REAL, range INTEGER,
	mp INTEGER, hp INTEGER, ed INTEGER, effect_id INTEGER,
	PRIMARY KEY (skill_id, level)
);

CREATE TABLE monster_skill (monster_id INTEGER, skill_id INTEGER, min_level INTEGER, PRIMARY KEY (monster_id, skill_id));

-- The player's mopomon and their skills, as the server hands them over.
CREATE TABLE mopomon (
	id INTEGER PRIMARY KEY, monster_id INTEGER, player_id INTEGER, name TEXT, type INTEGER,
	level INTEGER, evolution_level INTEGER, experience INTEGER, evolution_experience INTEGER,
	str INTEGER, int INTEGER, vit INTEGER, dex INTEGER, spd INTEGER, sta INTEGER,
	equipment_rear INTEGER, equipment_side INTEGER, equipment_bottom INTEGER,
	bonus_str INTEGER, bonus_dex INTEGER, bonus_int INTEGER, bonus_vit INTEGER, bonus_spd INTEGER, bonus_sta INTEGER,
	ap INTEGER, sp INTEGER
);

CREATE TABLE mopomon_skill (id INTEGER PRIMARY KEY, mopomon_id INTEGER, skill_id INTEGER, skill_level INTEGER);

-- The AI: seconds per shake and per gesture point with its random offsets, and aggresive or
-- defensive behaviour, which weighs the skills by their aggresive_point or defensive_point.
CREATE TABLE dungeon_monster (
	id INTEGER PRIMARY KEY, monster_id INTEGER, type INTEGER, level INTEGER,
	str INTEGER, int INTEGER, vit INTEGER, dex INTEGER, spd INTEGER, sta INTEGER,
	shake_time REAL, gesture_time REAL, gesture_time_min_offset REAL, gesture_time_max_offset REAL,
	behaviour TEXT, miss_percentage_added INTEGER
);

CREATE TABLE dungeon_monster_skill (id INTEGER PRIMARY KEY, dungeon_monster_id INTEGER, skill_id INTEGER, skill_level INTEGER);

CREATE TABLE session (id INTEGER PRIMARY KEY, username TEXT, password TEXT);


INSERT INTO element (id, name, icon) VALUES
	(1, 'earth', 'earth.png'),
	(2, 'thunder', 'thunder.png'),
	(3, 'wind', 'wind.png');

INSERT INTO monster VALUES
	(1, 'Doomsdey', 0, 1, 'doomsdey_icon.png', 'doomsdey.png', 70, 20, 60, 1, 1, 1, 2, 1, 1, 1, 1, 1,
		4, 4, 6, 3, 5, 7, 4, 7, 'idle.ogg', 'casting.ogg', 'run.ogg', 'lightatk.ogg', 'heavyatk.ogg', 'lose.ogg', 'tired.ogg', 'levelup.ogg'),
	(2, 'Eagetron', 1, 2, 'eagetron_icon.png', 'eagetron.png', 60, 30, 70, 1, 1, 1, 1, 1, 1, 2, 2, 1,
		4, 4, 6, 3, 5, 7, 4, 7, 'idle.ogg', 'casting.ogg', 'run.ogg', 'lightatk.ogg', 'heavyatk.ogg', 'lose.ogg', 'tired.ogg', 'levelup.ogg'),
	(3, 'Windillo', 2, 3, 'windillo_icon.png', 'windillo.png', 50, 50, 50, 1, 1, 1, 1, 2, 1, 1, 1, 1,
		4, 6, 6, 3, 5, 7, 4, 7, 'idle.ogg', 'casting.ogg', 'run.ogg', 'lightatk.ogg', 'heavyatk.ogg', 'lose.ogg', 'tired.ogg', 'levelup.ogg');

INSERT INTO skill VALUES
	(1, 'Smash', 'NORMAL', 1, '036', 'smash_icon.png', 'smash.png', 5, 'smash.ogg', 'RUN', 'ENEMY_BL', 'ENEMY_BL', -40, 0, -40, 0, 0, 800, 3, 1),
	(2, 'Quake', 'MAGIC', 1, '246', 'quake_icon.png', 'quake.png', 6, 'quake.ogg', 'CAST', 'ENEMY_BL', 'ENEMY_BL', 0, 20, 0, 20, 0, 800, 2, 3),
	(3, 'Talon Dive', 'NORMAL', 2, '258', 'talon_dive_icon.png', 'talon_dive.png', 4, 'talon_dive.ogg', 'RUNBACK', 'SELF_TR', 'ENEMY_TL', 0, 0, -20, 0, 0, 800, 3, 1),
	(4, 'Thunderbolt', 'MAGIC', 2, '048', 'thunderbolt_icon.png', 'thunderbolt.png', 5, 'thunderbolt.ogg', 'CAST', 'ENEMY_TL', 'ENEMY_TL', 0, -20, 0, -20, 0, 800, 2, 3),
	(5, 'Tail Whip', 'NORMAL', 3, '345', 'tail_whip_icon.png', 'tail_whip.png', 4, 'tail_whip.ogg', 'RUN', 'ENEMY_BL', 'ENEMY_BL', -40, 0, -40, 0, 0, 800, 3, 1),
	(6, 'Cyclone', 'MAGIC', 3, '678', 'cyclone_icon.png', 'cyclone.png', 6, 'cyclone.ogg', 'CAST', 'SELF_TR', 'ENEMY_TL', 0, 0, 0, 0, 0, 800, 2, 3);

INSERT INTO effect (id, name, type, "trigger", start, requirement, duration, value, value_percent,
	str, str_percent, int, int_percent, spd, spd_percent, dex, dex_percent, sta, sta_percent, vit, vit_percent,
	atk, atk_percent, matk, matk_percent, def, def_percent, mdef, mdef_percent, acc, acc_percent, eva, eva_percent,
	hp, hp_percent, mp, mp_percent, ed, ed_percent) VALUES
	(1, 'Tremor', 'DEBUFF', 'HIT', 'ENEMY', '', 2, 0, 0,
	0, 0, 0, 0, -2, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, -10, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0);

-- Levels 1 to 10 of every skill: the multiplier grows by 0.1 a level, the costs stay.
WITH RECURSIVE lv(level) AS (SELECT 1 UNION ALL SELECT level + 1 FROM lv WHERE level < 10),
	base(skill_id, multiplier, range, mp, ed, effect_id) AS (VALUES
		(1, 3.5, 10, 0, 15, NULL),
		(2, 3.0, 15, 8, 20, 1),
		(3, 4.5, 10, 0, 15, NULL),
		(4, 3.5, 20, 8, 20, NULL),
		(5, 3.0, 10, 0, 10, NULL),
		(6, 3.5, 15, 10, 20, NULL))
INSERT INTO skill_attribute (skill_id, level, multiplier, range, mp, hp, ed, effect_id)
	SELECT skill_id, level, round(multiplier + 0.1 * (level - 1), 1), range, mp, 0, ed, effect_id FROM base, lv;

-- A new mopomon of monster m starts with skills 2m-1 and 2m.
INSERT INTO monster_skill (monster_id, skill_id, min_level) VALUES
	(1, 1, 1), (1, 2, 1), (2, 3, 1), (2, 4, 1), (3, 5, 1), (3, 6, 1);

INSERT INTO dungeon_monster VALUES
	(1, 1, 0, 1, 10, 2, 6, 4, 3, 5, 0.5, 0.5, -0.1, 0.2, 'aggresive', 5),
	(2, 2, 1, 2, 7, 3, 5, 7, 9, 5, 0.4, 0.3, -0.1, 0.1, 'defensive', 10),
	(3, 3, 2, 2, 3, 10, 5, 5, 4, 5, 0.5, 0.4, -0.15, 0.25, 'aggresive', 5);

INSERT INTO dungeon_monster_skill (id, dungeon_monster_id, skill_id, skill_level) VALUES
	(1, 1, 1, 1), (2, 1, 2, 1), (3, 2, 3, 2), (4, 2, 4, 1), (5, 3, 5, 1), (6, 3, 6, 2);
