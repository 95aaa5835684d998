/*
 * Each subclass test begins with startApp. GameServer is started with the trust store named by the
 * JVM's javax.net.ssl properties and reset, and the database file is deleted so the app creates
 * its database afresh.
 */
package com.dalmedex.mopomon;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/**
 * Starts each test as the app starts on a phone: the game server stand-in is up with its world
 * reset, the app's data folder exists and holds no database from an earlier test.
 */
@RunWith(MopomonTestRunner.class)
public abstract class AppTest {
	public static final File DATABASE = new File("/data/data/com.dalmedex.mopomon.activity/databases/mopomon.sqlite");

	@Before
	public void startApp() {
		GameServer.start(System.getProperty("javax.net.ssl.trustStore"),
				System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		GameServer.reset();
		DATABASE.getParentFile().mkdirs();
		DATABASE.delete();
		// Robolectric's media player needs media info for each data source it is given, and this
		// provider answers for any source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120, 0));
	}
}
