import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 9 and 10: a cup of three races won, then the high score entry. */
public class CupTest
{
	/** Takes a cheese on the way, then crosses the finish line ahead of the opponents. */
	private static void winRace() throws Exception
	{
		Game.waitForRacing();
		// Each race starts standing, whatever the speed at the end of the last one
		assertEquals( 0, Game.num( "boostSpeed" ) );
		Game.takeNext( "cheeses" );
		Game.place( Game.sprite( "player" ), 120, Game.num( "trackLength" ) - 20 );
		Game.hold( Game.DOWN, 1000 );
	}

	private static String heading() throws Exception
	{
		return MenuTest.line( Game.get( Game.thread, "hintText" ), 0 );
	}

	@Test
	public void threeWonRacesWinTheCupAndTheTotalGoesIntoTheHighscores() throws Exception
	{
		Game.startToMenu();
		Game.set( Game.thread, "trackLength", 1500 );
		Game.startCup();
		for( int level = 1; level <= 3; level++ )
		{
			assertEquals( level, Game.num( "selectedLevel" ) );
			winRace();

			// The race result: first place, the opponents behind in order
			Game.waitForMenu( 9 );
			assertEquals( Game.string( 17 ), heading() );
			assertEquals( 1, Game.num( "finishRank" ) );
			assertEquals( 95 + 24, Game.call( Game.get( Game.thread, "leaderboardUgly" ), "getY" ) );
			Object[] cars = (Object[])Game.get( Game.thread, "cars" );
			for( int i = 0; i < 3; i++ )
			{
				assertEquals( 2 + i, Game.get( cars[i], "rank" ) );
			}

			// The cup standings: summed ranks
			Game.press( Game.FIRE );
			assertEquals( 10, Game.num( "state" ) );
			assertEquals( Game.string( 18 ), heading() );
			assertEquals( level, Game.num( "totalPoints" ) );
			assertEquals( 2 * level, Game.num( "opp1Points" ) );
			Game.press( Game.SOFT1 );
		}

		// Won: an average rank of 1
		Game.waitForMenu( 8 );
		int points = Game.num( "score" ) * Game.num( "lives" );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "endWinText" ), "visible" ) );
		assertFalse( (Boolean)Game.get( Game.get( Game.thread, "endLoseText" ), "visible" ) );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "winImage" ), "visible" ) );
		assertEquals( Game.string( 15 ), MenuTest.line( Game.get( Game.thread, "endWinText" ), 0 ) );

		// The total beats a stored score: result screen and name entry
		assertTrue( (Boolean)Game.get( Game.thread, "newHighscore" ) );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 11 );
		assertEquals( Game.string( 22 ), MenuTest.line( Game.get( Game.thread, "resultTitle" ), 0 ) );
		String[] result = (String[])Game.get( Game.get( Game.thread, "resultTitle" ), "lines" );
		int total = Game.num( "score" );
		assertEquals( total + " " + Game.string( 26 ), result[result.length - 1] );
		assertTrue( total > 1000 );
		// First place of four multiplies by 4
		assertEquals( points * 4, total );

		Game.hold( Game.UP, 60 );
		Thread.sleep( 150 );
		Game.hold( Game.RIGHT, 60 );
		Thread.sleep( 150 );
		Game.hold( Game.UP, 60 );
		Thread.sleep( 150 );
		Game.hold( Game.UP, 60 );
		Thread.sleep( 150 );
		assertEquals( "AB", MenuTest.line( Game.get( Game.thread, "nameEntryText" ), 0 ) );
		Game.press( Game.SOFT1 );
		Game.waitForMenu( 6 );

		// The main menu's table shows it
		Game.openMenuEntry( 3 );
		Game.waitForMenu( 3 );
		String[] names = (String[])Game.get( Game.get( Game.thread, "highscoreNames" ), "lines" );
		String[] scores = (String[])Game.get( Game.get( Game.thread, "highscoreScores" ), "lines" );
		int row = java.util.Arrays.asList( names ).indexOf( "AB" );
		assertEquals( "" + total, scores[row] );
		assertEquals( Game.string( 27 + row ), names[row + 1] );
	}
}
