/*
 * Checks game rules on a running game, reaching its classes by name: the high score table's ranks
 * and insertion, Text wrapping, a frame animation with a custom frame order, and the vertical
 * order of the leaderboard. The game is started once for all tests, which waits up to 20 seconds
 * until string 36 is non-null. The leaderboard test also waits for the opponent portraits before
 * it reads them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the high score table, text wrapping, the leaderboard's ranking. */
public class RulesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
		Game.waitFor( "the strings", 20000, () -> Game.string( 36 ) != null );
	}

	/**
	 * Builds a Text with all three constructor arguments 0, sets its wrapWidth field before
	 * calling setText, and returns the lines field that results.
	 */
	private static String[] wrap( int width, String string ) throws Exception
	{
		Object text = Game.type( "Text" ).getConstructor( int.class, int.class, int.class ).newInstance( 0, 0, 0 );
		Game.set( text, "wrapWidth", width );
		Game.call( text, "setText", string );
		return (String[])Game.get( text, "lines" );
	}

	@Test
	public void highScoresRankByStrictlyHigherScoreAndKeepTheTopTen() throws Exception
	{
		Object table = Game.type( "HighScores" ).getConstructor( String.class ).newInstance( "rules" );
		// The default table runs from 10000 down to 1000 in steps of 1000. Only a strictly higher
		// score takes rank 1, a tie with 10000 ranks second, and 1000 ties the last entry and
		// still gets -1.
		assertEquals( 1, Game.call( table, "getRank", 10001 ) );
		assertEquals( 2, Game.call( table, "getRank", 10000 ) );
		assertEquals( -1, Game.call( table, "getRank", 1000 ) );

		// 5500 goes in below 6000 at index 5 and pushes the old 1000 off the end. The tenth score
		// becomes 2000, which a tying 2000 then cannot enter.
		Game.call( table, "addScore", 5500, "NEW" );
		String[] names = new String[10];
		int[] scores = new int[10];
		assertTrue( (Boolean)Game.call( table, "loadScores", names, scores ) );
		assertEquals( "NEW", names[5] );
		assertEquals( 5500, scores[5] );
		assertEquals( 2000, scores[9] );
		assertEquals( -1, Game.call( table, "getRank", 2000 ) );
	}

	@Test( timeout = 20000 )
	public void textWrapsAtSpacesBeyondTheWidthAndAtLineBreaks() throws Exception
	{
		assertArrayEquals( new String[] { "one two", "three" }, wrap( 100000, "one two\nthree" ) );
		// At width 40 the four words cannot share one line. Joining the lines with spaces and
		// collapsing doubled spaces must give back the text unchanged.
		String[] lines = wrap( 40, "aaaa bbbb cccc dddd" );
		assertTrue( lines.length > 1 );
		assertEquals( "aaaa bbbb cccc dddd", String.join( " ", lines ).replace( "  ", " " ).trim() );
		assertEquals( 0, wrap( 100, "" ).length );

		// A word wider than the width, also after a line break, breaks inside the word
		lines = wrap( 40, "a b\nccccccccccccccccccccccccc" );
		assertEquals( "a b", lines[0] );
		assertTrue( lines.length > 2 );
		assertEquals( "ccccccccccccccccccccccccc", String.join( "", java.util.Arrays.copyOfRange( lines, 1, lines.length ) ) );
	}

	@Test
	public void aFrameSetAfterACustomOrderStaysInThatOrder() throws Exception
	{
		Object animation = Game.type( "FrameAnimation" ).getConstructor( String.class, int.class, boolean.class ).newInstance( "/ugly/ugly", 8, true );
		Game.call( animation, "setFrameOrder", new int[] { 3, 2, 1, 2, 3 } );
		Game.call( animation, "setFrame", 6 );
		// frames[2] is the frame that the order 3,2,1,2,3 names at its second and fourth places,
		// not frames[6], so setFrame went through the order.
		assertSame( ( (Object[])Game.get( animation, "frames" ) )[2], Game.call( animation, "currentFrame" ) );
	}

	@Test
	public void theLeaderboardOrdersByRankSum() throws Exception
	{
		Game.waitFor( "the leaderboard", 30000, () -> Game.get( Game.thread, "opponentPortraits" ) != null
				&& ( (Object[])Game.get( Game.thread, "opponentPortraits" ) )[2] != null );
		// The ranks go, in argument order, to leaderboardUgly and then portraits 0, 1 and 2. Each
		// rank r lands at 95 + 24 * r, so rank 2 gives 143.
		Game.call( Game.thread, "layoutPositions", 2, 1, 4, 3 );
		Object[] portraits = (Object[])Game.get( Game.thread, "opponentPortraits" );
		assertEquals( 95 + 24 * 2, Game.call( Game.get( Game.thread, "leaderboardUgly" ), "getY" ) );
		assertEquals( 95 + 24 * 1, Game.call( portraits[0], "getY" ) );
		assertEquals( 95 + 24 * 4, Game.call( portraits[1], "getY" ) );
		assertEquals( 95 + 24 * 3, Game.call( portraits[2], "getY" ) );
	}
}
