/*
 * Shares one game across two tests run in name order; the second starts inside the race the first
 * leaves parked. state() asks the game's sound player at an index for getState. The test expects
 * index 0 to play in the menus, 1 on crashes, 2 in water, 3 on jumps and 4 on scores. Sound is
 * toggled through the sound menu, and the right soft key in a race opens the pause menu, state 7.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14 and 12: music and sound effects, and pausing a race. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PauseTest
{
	/**
	 * The getState value the game's sound players report while playing; every sound check compares
	 * against it.
	 */
	private static final int STARTED = 400;

	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.startToMenu();
	}

	static int state( int sound ) throws Exception
	{
		// Index sound into the static players array, then call getState on that player by
		// reflection.
		return (Integer)Game.call( ( (Object[])Game.getStatic( "SoundPlayer", "players" ) )[sound], "getState" );
	}

	/** Toggles the first entry of the sound menu (Sound) and goes back. */
	private static void toggleSound() throws Exception
	{
		// Main menu entry 2 opens the sound menu; FIRE flips its first entry before soft key 2
		// returns.
		Game.openMenuEntry( 2 );
		Game.waitForMenu( 2 );
		Game.press( Game.FIRE );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
	}

	private static void pause() throws Exception
	{
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 7 );
	}

	@Test
	public void a_titleMusicInTheMenusAndEffectsWhenSoundIsOn() throws Exception
	{
		assertEquals( STARTED, state( 0 ) );

		// Sound off: a jump is silent; the race stops the music
		toggleSound();
		Game.startCup();
		assertNotEquals( STARTED, state( 0 ) );
		Game.press( Game.FIRE );
		Game.waitFor( "the jump", 1000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) > 0 );
		// With sound off, player 3 must not start even though the jump happens.
		assertNotEquals( STARTED, state( 3 ) );

		// Quit to the menus: the music comes back
		pause();
		// Down then FIRE picks the pause menu's second entry, which quits to the main menu.
		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.waitForMenu( 6 );
		assertEquals( STARTED, state( 0 ) );

		// Sound on: jump, score, water and crash sound; the race quit mid-jump left no lift behind
		toggleSound();
		Game.openMenuEntry( 0 );
		// Checked while the countdown frame runs, before any new jump is possible, so a
		// jumpVelocity of 0 can only come from the quit clearing it.
		Game.waitFor( "the countdown", 30000, () -> Game.num( "transitionState" ) == 3
				&& (Boolean)Game.get( Game.call( Game.get( Game.thread, "countdown" ), "getCurrentFrame" ), "running" ) );
		assertEquals( 0, Game.num( "jumpVelocity" ) );
		Game.waitForRacing();
		Game.press( Game.FIRE );
		Game.waitFor( "the jump sound", 1000, () -> state( 3 ) == STARTED );
		Game.waitFor( "the landing", 3000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) == 0 );
		Game.park();
		Game.retry( "the splash", () -> Game.placeOn( "water", Game.sprite( "player" ) ), () -> state( 2 ) == STARTED );
		Game.park();
		Game.retry( "the crash sound", () -> Game.placeOn( "mine", Game.sprite( "player" ) ), () -> state( 1 ) == STARTED );
		Game.park();
		Game.takeNext( "cheeses" );
		Game.waitFor( "the score sound", 3000, () -> state( 4 ) == STARTED );
		Game.park();
	}

	@Test
	public void b_pauseContinuesWhereTheRaceStoppedOrQuitsToTheMainMenu() throws Exception
	{
		Object player = Game.sprite( "player" );
		// The first test ends right after a mine crash, so blinking has to end before the car's
		// position is noted for comparison.
		Game.waitFor( "the blinking to end", 5000, () -> !(Boolean)Game.get( Game.thread, "crashed" ) );
		int x = (Integer)Game.call( player, "getX" ), y = (Integer)Game.call( player, "getY" );
		pause();
		Object[] labels = (Object[])Game.get( Game.thread, "confirmLabels" );
		assertEquals( Game.string( 13 ), MenuTest.line( labels[0], 0 ) );
		assertEquals( Game.string( 14 ), MenuTest.line( labels[1], 0 ) );

		// FIRE on the first entry continues the race. The car must be exactly where it stood, and
		// the countdown stays hidden.
		Game.press( Game.FIRE );
		Game.waitForRacing();
		assertEquals( x, Game.call( player, "getX" ) );
		assertEquals( y, Game.call( player, "getY" ) );
		assertFalse( (Boolean)Game.get( Game.get( Game.thread, "countdown" ), "visible" ) );

		pause();
		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.waitForMenu( 6 );
		assertEquals( STARTED, state( 0 ) );

		// Not during the countdown
		Game.openMenuEntry( 0 );
		// The countdown is running here, with transitionState 3 but not yet racing.
		Game.waitFor( "the countdown", 30000, () -> Game.num( "phase" ) == 1 && Game.num( "transitionState" ) == 3 );
		// Soft key 2 is ignored during the countdown: phase stays 1 and the race still reaches
		// racing.
		Game.press( Game.SOFT2 );
		assertEquals( 1, Game.num( "phase" ) );
		Game.waitForRacing();
	}
}
