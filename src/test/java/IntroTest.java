import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start, loading text, intro scene, loading bar, main menu. */
public class IntroTest
{
	@Test
	public void introRunsToItsEndThenTheLoadingBarFillsAndTheMenuOpens() throws Exception
	{
		Game.start();
		// startApp returns to the phone while the game runs
		Game.emulator.join( 5000 );
		assertFalse( Game.emulator.isAlive() );

		// The loading text is string 19
		Game.waitFor( "the loading text", 20000,
				() -> Game.get( Game.get( Game.thread, "titleText" ), "lines" ) != null );
		assertEquals( "Loading...", ( (String[])Game.get( Game.get( Game.thread, "titleText" ), "lines" ) )[0] );

		// The intro scene shows the speech bubble with string 20 while the face is still far
		Game.waitFor( "the speech bubble", 30000, () -> {
			Object intro = Game.get( Game.thread, "introGroup" );
			Object[] children = (Object[])Game.get( intro, "children" );
			String[] lines = (String[])Game.get( children[11], "lines" );
			return lines != null && lines.length > 1 && Game.string( 20 ).startsWith( lines[0] );
		} );

		// It ends by itself, without any key
		Game.waitFor( "the intro to end", 40000, () -> Game.get( Game.thread, "introGroup" ) == null );
		Game.waitForMenu( 6 );

		// The loading bar ran to its end with the player's car as its marker
		Object bar = Game.get( Game.thread, "loadingBar" );
		Object player = Game.get( Game.thread, "player" );
		assertEquals( 2400, Game.get( bar, "width" ) );
		assertEquals( 2410, Game.call( player, "getX" ) );
		assertSame( player, ( (Object[])Game.get( Game.get( Game.thread, "loadingGroup" ), "children" ) )[1] );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "mainMenuGroup" ), "visible" ) );
	}
}
