/*
 * Starts one game for the class and runs its two tests in name order, because the second ends the
 * MIDlet that the first navigates. The first test checks the six main menu labels, wrapping of the
 * selection index, the selector easing onto the last entry, and opening and leaving two submenus.
 * The second quits with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2 and 3: the main menu, and quitting from it. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.startToMenu();
	}

	/**
	 * Returns line i of a game text object's lines array; the other test classes share it.
	 */
	static String line( Object text, int i ) throws Exception
	{
		return ( (String[])Game.get( text, "lines" ) )[i];
	}

	@Test
	public void a_upAndDownWrapAndTheSelectorEasesOntoTheEntry() throws Exception
	{
		Object[] labels = (Object[])Game.get( Game.thread, "mainMenuLabels" );
		for( int i = 0; i < 6; i++ )
		{
			assertEquals( Game.string( 2 + i ), line( labels[i], 0 ) );
		}

		// Seven downs from index 0 wrap once round the six entries and land on 1; two ups from 1
		// wrap back to 5.
		for( int i = 0; i < 7; i++ )
		{
			Game.press( Game.DOWN );
		}
		assertEquals( 1, Game.num( "mainMenuIndex" ) );
		Game.press( Game.UP );
		Game.press( Game.UP );
		assertEquals( 5, Game.num( "mainMenuIndex" ) );

		Object selector = Game.get( Game.thread, "selector" );
		// Polled with a tolerance of 1 pixel, because the selector moves towards its target over
		// several frames.
		Game.waitFor( "the selector on Credits", 2000, () -> Math.abs( (Integer)Game.call( selector, "getY" ) - 193 ) <= 1
				&& Math.abs( (Integer)Game.get( selector, "width" ) - (Integer)Game.get( labels[5], "textWidth" ) - 10 ) <= 1 );

		Game.press( Game.FIRE );
		Game.waitForMenu( 5 );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
		Game.press( Game.DOWN );
		Game.press( Game.SOFT1 );
		Game.waitForMenu( 1 );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
	}

	@Test
	public void b_softKeyTwoOnTheMainMenuEndsTheMIDlet() throws Exception
	{
		Object thread = Game.thread;
		Game.press( Game.SOFT2 );
		// The quit flag is read from the captured GameThread, since the static instance must by
		// then be null.
		Game.waitFor( "the MIDlet to end", 10000, () -> (Boolean)Game.get( thread, "quit" )
				&& Game.getStatic( "GameThread", "instance" ) == null && MIDletBridge.getCurrentMIDlet() != Game.midlet );
	}
}
