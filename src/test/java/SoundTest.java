/*
 * Walks the sound settings menu, toggling sound, music and vibration and checking the labels, the
 * Settings flags and the title player's state. It then resets the Settings statics and calls load
 * to show that the choices were stored. It ends by dropping the title player and starting a cup.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the sound settings, saved in their record store. */
public class SoundTest
{
	/**
	 * Treats the first SoundPlayer player as the title music. 400 is the MMAPI STARTED state.
	 */
	static int titleState() throws Exception
	{
		Object[] players = (Object[])Game.getStatic( "SoundPlayer", "players" );
		return (Integer)Game.call( players[0], "getState" );
	}

	@Test
	public void togglesRelabelAndSaveForTheNextStart() throws Exception
	{
		Game.startToMenu();
		Game.openMenuEntry( 2 );
		Game.waitForMenu( 2 );
		Object[] labels = (Object[])Game.get( Game.thread, "soundLabels" );
		// A new store has all three on
		assertEquals( "Sound: On", MenuTest.line( labels[0], 0 ) );
		assertEquals( "Music: On", MenuTest.line( labels[1], 0 ) );
		assertEquals( "Vibration: On", MenuTest.line( labels[2], 0 ) );

		Game.press( Game.FIRE );
		assertFalse( (Boolean)Game.getStatic( "Settings", "soundOn" ) );
		assertEquals( "Sound: Off", MenuTest.line( labels[0], 0 ) );

		Game.press( Game.DOWN );
		// SOFT1 toggles the selected entry, as FIRE does.
		Game.press( Game.SOFT1 );
		assertFalse( (Boolean)Game.getStatic( "Settings", "musicOn" ) );
		assertEquals( "Music: Off", MenuTest.line( labels[1], 0 ) );
		// With music off the title player is not started, and turning music on again starts it.
		assertNotEquals( 400, titleState() );
		Game.press( Game.FIRE );
		assertTrue( (Boolean)Game.getStatic( "Settings", "musicOn" ) );
		assertEquals( 400, titleState() );

		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		assertFalse( (Boolean)Game.getStatic( "Settings", "vibrateOn" ) );
		assertEquals( "Vibration: Off", MenuTest.line( labels[2], 0 ) );

		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );

		// The next start loads what was saved
		Game.setStatic( "Settings", "soundOn", true );
		// The flags are set opposite to what was saved, and the record id and store are cleared.
		// Only by reopening the store and reading the record can load give back false, true and
		// false.
		Game.setStatic( "Settings", "musicOn", false );
		Game.setStatic( "Settings", "vibrateOn", true );
		Game.setStatic( "Settings", "recordId", -1 );
		Game.setStatic( "Settings", "store", null );
		Game.call( Game.type( "Settings" ), "load" );
		assertFalse( (Boolean)Game.getStatic( "Settings", "soundOn" ) );
		assertTrue( (Boolean)Game.getStatic( "Settings", "musicOn" ) );
		assertFalse( (Boolean)Game.getStatic( "Settings", "vibrateOn" ) );

		// Without the title music (its load failed) a race still starts, which stops it
		( (Object[])Game.getStatic( "SoundPlayer", "players" ) )[0] = null;
		Game.startCup();
	}
}
