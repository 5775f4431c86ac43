/*
 * Drives an endless race through the reflection helpers in Game. It first checks the difficulty
 * menu's three labels against the string table and backs out. It then picks the third difficulty,
 * crashes the player's car on a mine without losing any of its five lives, and parks it until
 * every opponent has finished. Finally it drives the player over the line fourth and expects a
 * return to the menus rather than a result screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: endless mode, where no life is lost; ranks go out in finishing order. */
public class EndlessTest
{
	@Test
	public void aDifficultyStartsItsLevelWithoutLosingLivesAndTheFinishReturnsToTheMenus() throws Exception
	{
		Game.startToMenu();
		Game.openMenuEntry( 1 );
		Game.waitForMenu( 1 );
		Object[] labels = (Object[])Game.get( Game.thread, "difficultyLabels" );
		for( int i = 0; i < 3; i++ )
		{
			// Label i shows string 8 + i, so the three labels read strings 8, 9 and 10.
			assertEquals( Game.string( 8 + i ), MenuTest.line( labels[i], 0 ) );
		}
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );

		// Setting a long track before the race starts gives the opponents room to overtake the
		// parked player within the 40-second wait below.
		Game.set( Game.thread, "trackLength", 4000 );
		Game.openMenuEntry( 1 );
		Game.waitForMenu( 1 );
		// From the first entry, two downs select the third difficulty, which the race reports as
		// selectedLevel 3.
		Game.press( Game.DOWN );
		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.waitForRacing();
		assertEquals( 3, Game.num( "selectedLevel" ) );
		assertEquals( 0xFFD4A665, Game.get( Game.get( Game.thread, "overlay" ), "color" ) );

		Game.park();
		Game.placeOn( "mine", Game.sprite( "player" ) );
		Game.waitFor( "the crash", 3000, () -> (Boolean)Game.get( Game.thread, "crashed" ) );
		assertEquals( 5, Game.num( "lives" ) );
		Game.park();

		// The opponents cross the line first, in their order, then the player
		Object[] cars = (Object[])Game.get( Game.thread, "cars" );
		java.util.List<Object> order = new java.util.ArrayList<Object>();
		Game.waitFor( "the opponents' finish", 40000, () -> {
			for( Object car : cars )
			{
				// The test treats a rank of 100 as a car not yet finished. Each poll records a car
				// only once, at the first poll that sees its rank set, so the list holds the
				// finishing order.
				if( (Integer)Game.get( car, "rank" ) != 100 && !order.contains( car ) ) { order.add( car ); }
			}
			return order.size() == 3;
		} );
		for( int i = 0; i < 3; i++ )
		{
			assertEquals( i + 1, Game.get( order.get( i ), "rank" ) );
		}
		// The player is placed 20 pixels before the track's end and driven down for a second, so
		// it crosses after all three opponents.
		Game.place( Game.sprite( "player" ), 120, Game.num( "trackLength" ) - 20 );
		Game.hold( Game.DOWN, 1000 );
		assertEquals( 4, Game.num( "finishRank" ) );

		// No leaderboard: back to the menus
		Game.waitFor( "the menus", 30000, () -> Game.num( "phase" ) == 2 && Game.num( "menuStep" ) >= 9 );
		// Menu state 9 is where CupTest's won race shows its result, and endless mode must not
		// reach it.
		assertNotEquals( 9, Game.num( "state" ) );
		assertFalse( (Boolean)Game.get( Game.get( Game.thread, "listGroup" ), "visible" ) );
	}
}
