import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6 and 7: the highscore table, info and credits screens. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ScreensTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.startToMenu();
	}

	/**
	 * Scrolls down to the limit, which lets the last line reach the screen, and back (a text that
	 * fits the screen has a limit below 0, which the clamp at 0 undoes once the key is let go, so
	 * the limit is read while it is held). Both columns move together.
	 */
	private static void scrolls( Object text, Object twin ) throws Exception
	{
		Game.key( Game.DOWN, true );
		Thread.sleep( 3000 );
		int max = (Integer)Game.call( text, "getTextHeight" ) - ( 320 - (Integer)Game.call( text, "getY" ) ) + (Integer)Game.call( text, "getHeight" );
		assertEquals( max, Game.get( text, "scrollOffset" ) );
		assertEquals( max, Game.get( twin, "scrollOffset" ) );
		Game.key( Game.DOWN, false );
		if( max > 0 )
		{
			Game.hold( Game.UP, 3000 );
			assertEquals( 0, Game.get( text, "scrollOffset" ) );
		}
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
	}

	@Test
	public void a_highscoresShowTheDefaultTableAndScroll() throws Exception
	{
		Game.openMenuEntry( 3 );
		Game.waitForMenu( 3 );
		Object names = Game.get( Game.thread, "highscoreNames" );
		Object scores = Game.get( Game.thread, "highscoreScores" );
		for( int i = 0; i < 10; i++ )
		{
			assertEquals( Game.string( 27 + i ), MenuTest.line( names, i ) );
			assertEquals( "" + ( 10000 - i * 1000 ), MenuTest.line( scores, i ) );
		}
		scrolls( names, scores );
	}

	@Test
	public void b_infoIsWrappedAndScrolls() throws Exception
	{
		Game.openMenuEntry( 4 );
		Game.waitForMenu( 4 );
		Object info = Game.get( Game.thread, "infoText" );
		assertTrue( Game.string( 11 ).startsWith( MenuTest.line( info, 0 ) ) );
		assertTrue( ( (String[])Game.get( info, "lines" ) ).length > 10 );
		assertTrue( (Integer)Game.get( info, "textWidth" ) < 189 + 10 );
		scrolls( info, info );
	}

	@Test
	public void c_creditsScroll() throws Exception
	{
		Game.openMenuEntry( 5 );
		Game.waitForMenu( 5 );
		Object credits = Game.get( Game.thread, "creditsText" );
		assertEquals( "Game design and code", MenuTest.line( credits, 0 ) );
		scrolls( credits, credits );
	}
}
