import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11, and the rule of job 8 it rests on: rocks and mines cost a life, the last one the race. */
public class LoseTest
{
	@Test
	public void eachCrashCostsALifeAndTheLastEndsOnTheLostScreen() throws Exception
	{
		Game.startToMenu();
		Game.startCup();
		Game.park();
		assertEquals( 5, Game.num( "lives" ) );

		// A rock: a life, a bounce, then blinking while invincible
		Game.placeOn( "obstacleLeft", Game.sprite( "player" ) );
		Game.waitFor( "the crash", 3000, () -> Game.num( "lives" ) == 4 );
		assertTrue( (Boolean)Game.get( Game.thread, "crashed" ) );
		Game.waitFor( "a blink", 1000, () -> !(Boolean)Game.get( Game.sprite( "player" ), "visible" ) );
		Game.park();
		Game.waitFor( "the end of blinking", 5000, () -> !(Boolean)Game.get( Game.thread, "crashed" ) );
		assertEquals( 4, Game.num( "lives" ) );

		// Mines for the rest
		for( int lives = 3; lives >= 0; lives-- )
		{
			int left = lives;
			Game.placeOn( "mine", Game.sprite( "player" ) );
			Game.waitFor( "the mine", 3000, () -> Game.num( "lives" ) == left );
			if( left > 0 )
			{
				Game.park();
			}
		}

		Game.waitForMenu( 8 );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "endLoseText" ), "visible" ) );
		assertFalse( (Boolean)Game.get( Game.get( Game.thread, "endWinText" ), "visible" ) );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "loseImage" ), "visible" ) );
		assertEquals( Game.string( 16 ), MenuTest.line( Game.get( Game.thread, "endLoseText" ), 0 ) );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
	}
}
