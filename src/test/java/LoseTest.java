import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Job 11, and the rule of job 8 it rests on: each crash on a rock or mine costs a life, the last one the race. */
public class LoseTest
{
	@Test
	public void eachCrashCostsALifeAndTheLastEndsOnTheLostScreen() throws Exception
	{
		Game.startToMenu();
		Game.startCup();
		Game.park();
		assertEquals( 5, Game.num( "lives" ) );

		// Notes the lives left at every crash, however it came
		List<Integer> left = new Vector<Integer>();
		Thread watch = new Thread( () -> {
			try {
				for( long last = 0; left.size() < 5; Thread.sleep( 10 ) )
				{
					long at = (Long)Game.get( Game.thread, "crashTime" );
					if( at != last ) { left.add( Game.num( "lives" ) ); last = at; }
				}
			} catch( Exception e ) {}
		} );
		watch.setDaemon( true );
		watch.start();

		// A rock first: a bounce, then blinking while invincible
		Game.retry( "the crash", () -> Game.placeOn( "obstacleLeft", Game.sprite( "player" ) ), () -> left.size() == 1 );
		assertTrue( (Boolean)Game.get( Game.thread, "crashed" ) );
		Game.waitFor( "a blink", 1000, () -> !(Boolean)Game.get( Game.sprite( "player" ), "visible" ) );
		Game.park();
		Game.waitFor( "the end of blinking", 5000, () -> !(Boolean)Game.get( Game.thread, "crashed" ) );
		assertEquals( left.get( 0 ), Game.get( Game.thread, "lives" ) );

		// Mines for the rest
		while( left.size() < 5 )
		{
			int crashes = left.size();
			Game.retry( "a mine", () -> Game.placeOn( "mine", Game.sprite( "player" ) ), () -> left.size() > crashes );
			if( left.size() < 5 )
			{
				Game.park();
			}
		}
		assertEquals( Arrays.asList( 4, 3, 2, 1, 0 ), left );

		Game.waitForMenu( 8 );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "endLoseText" ), "visible" ) );
		assertFalse( (Boolean)Game.get( Game.get( Game.thread, "endWinText" ), "visible" ) );
		assertTrue( (Boolean)Game.get( Game.get( Game.thread, "loseImage" ), "visible" ) );
		assertEquals( Game.string( 16 ), MenuTest.line( Game.get( Game.thread, "endLoseText" ), 0 ) );
		Game.press( Game.SOFT2 );
		Game.waitForMenu( 6 );
	}
}
