/*
 * Plays one endless race across six tests that run in name order, each starting where the previous
 * one left the car, usually parked by Game.park. The class setup picks the first difficulty and
 * returns as soon as the countdown starts, so the first test can time it. The tests move the
 * player's car, or an opponent's body, onto rocks, mines, water, ramps and pickups found by
 * Game.placeOn and Game.takeNext. They then read the game's fields by reflection to check speed,
 * position, score, lives and crash flags.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: the race, its controls, the track's obstacles and pickups, the opponents. Driven in an
 * endless race, where no life is lost, so that a crash on the way never ends it.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RaceTest
{
	@BeforeClass
	public static void startRace() throws Exception
	{
		Game.startToMenu();
		Game.openMenuEntry( 1 );
		Game.waitForMenu( 1 );
		// FIRE on the difficulty menu's first entry starts the race at that difficulty.
		Game.press( Game.FIRE );
		Game.waitFor( "the countdown", 30000, () -> Game.num( "phase" ) == 1 && Game.num( "transitionState" ) == 3 );
	}

	/**
	 * These read pixel positions through getX and getY; the posX and posY fields hold positions
	 * shifted left by 8, as Game.place writes them.
	 */
	private static int playerX() throws Exception { return (Integer)Game.call( Game.sprite( "player" ), "getX" ); }
	private static int playerY() throws Exception { return (Integer)Game.call( Game.sprite( "player" ), "getY" ); }

	@Test
	public void a_countdownThenTheCarAcceleratesSteersAndJumps() throws Exception
	{
		// Four one-second frames, no driving meanwhile
		long start = System.currentTimeMillis();
		// Holding down during the countdown must leave boostSpeed at 0, and the countdown must
		// last more than 2.5 seconds from here.
		Game.hold( Game.DOWN, 500 );
		assertEquals( 0, Game.num( "boostSpeed" ) );
		Game.waitForRacing();
		assertTrue( System.currentTimeMillis() - start > 2500 );

		// Down accelerates up to 1200; the camera follows
		int y = playerY();
		int camera = Game.num( "cameraY" );
		Game.key( Game.DOWN, true );
		// boostSpeed climbs to 1200 while down is held. The extra half second at top speed gives
		// the car time to cover the 50 pixels checked below.
		Game.waitFor( "top speed", 5000, () -> Game.num( "boostSpeed" ) == 1200 );
		Thread.sleep( 500 );
		Game.key( Game.DOWN, false );
		assertTrue( playerY() > y + 50 );
		assertTrue( Game.num( "cameraY" ) > camera );

		// Left steers; the road edge holds the car; right steers back
		Game.hold( Game.LEFT, 1500 );
		// After 1.5 seconds of left the car rests against the road edge at x 63. Game.find
		// searches from x 64, just inside this edge.
		assertEquals( 63, playerX() );
		Game.hold( Game.RIGHT, 300 );
		assertTrue( playerX() > 63 );

		// Up brakes
		Game.halt();
		// Once halt has seen boostSpeed 0, the car's y must not change over the next 200 ms.
		y = playerY();
		Thread.sleep( 200 );
		assertEquals( y, playerY() );

		// Fire jumps
		Game.waitFor( "the ground", 5000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) == 0 );
		Game.press( Game.FIRE );
		assertTrue( (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) > 0 );
		Game.waitFor( "the landing", 3000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) == 0 );
	}

	@Test
	public void b_rocksAndMinesMakeTheCarBounceAndBlink() throws Exception
	{
		// Parking first leaves a standing car, from which placeOn moves it onto a rock.
		Game.park();
		Game.placeOn( "obstacleLeft", Game.sprite( "player" ) );
		Game.waitFor( "the crash", 3000, () -> (Boolean)Game.get( Game.thread, "crashed" ) );
		// An offsetY above 0 means the car is lifted off the road: here a bounce, elsewhere a jump
		// or a ramp.
		Game.waitFor( "the bounce", 1000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) > 0 );
		Game.waitFor( "a blink", 1000, () -> !(Boolean)Game.get( Game.sprite( "player" ), "visible" ) );
		Game.park();
		Game.waitFor( "the end of blinking", 5000, () -> !(Boolean)Game.get( Game.thread, "crashed" ) );
		assertTrue( (Boolean)Game.get( Game.sprite( "player" ), "visible" ) );

		Game.placeOn( "mine", Game.sprite( "player" ) );
		Game.waitFor( "the mine", 3000, () -> (Boolean)Game.get( Game.thread, "crashed" ) );
		Game.park();
		Game.waitFor( "the end of blinking", 5000, () -> !(Boolean)Game.get( Game.thread, "crashed" ) );
	}

	@Test
	public void c_waterHoldsTheSpeedAt500() throws Exception
	{
		Game.placeOn( "water", Game.sprite( "player" ) );
		// Both conditions are polled together: the car is in water and its speed is held at 500.
		Game.waitFor( "the water", 3000, () -> (Boolean)Game.get( Game.thread, "inWater" ) && Game.num( "boostSpeed" ) == 500 );
		Game.park();
	}

	@Test
	public void d_aRampLiftsTheCarAndAHighLandingScores500() throws Exception
	{
		// Down stays held until the park at the end of this test, which releases it, so the car
		// reaches the ramp at top speed.
		Game.key( Game.DOWN, true );
		Game.waitFor( "top speed", 3000, () -> Game.num( "boostSpeed" ) == 1200 );
		Game.retry( "the lift", () -> Game.steerOnto( "ramp" ), () -> (Boolean)Game.get( Game.thread, "rampActive" )
				&& (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) > 10 << 8 );
		int score = Game.num( "score" );
		// Score and visible cheeses are noted while the car is in the air. Each cheese it takes
		// before landing adds 150; from a score of 1000 with two cheeses taken, the expected total
		// is 1000 + 500 + 300 = 1800.
		int cheeses = cheesesLeft();
		Game.waitFor( "the end of the ramp", 3000, () -> !(Boolean)Game.get( Game.thread, "rampActive" ) );
		// 500 for the landing, and 150 for any cheese on the way
		assertEquals( score + 500 + 150 * ( cheeses - cheesesLeft() ), Game.num( "score" ) );
		Game.waitFor( "the landing", 3000, () -> (Integer)Game.get( Game.sprite( "player" ), "offsetY" ) == 0 );
		Game.park();
	}

	private static int cheesesLeft() throws Exception
	{
		int left = 0;
		for( Object cheese : (Object[])Game.get( Game.thread, "cheeses" ) )
		{
			// A cheese that has been taken is hidden, which is what takeNext waits for, so only
			// visible ones count.
			left += (Boolean)Game.get( cheese, "visible" ) ? 1 : 0;
		}
		return left;
	}

	@Test
	public void e_cheeseScoresLifeAddsALifeSpeedGives2000ForFiveSeconds() throws Exception
	{
		int score = Game.num( "score" );
		Game.takeNext( "cheeses" );
		assertEquals( score + 150, Game.num( "score" ) );

		int lives = Game.num( "lives" );
		Game.takeNext( "lifePowerups" );
		assertEquals( lives + 1, Game.num( "lives" ) );

		// The time is noted before the pickup, so the more than 4.5 seconds measured below span
		// the whole boost.
		long taken = System.currentTimeMillis();
		Game.takeNext( "speedPowerups" );
		assertEquals( 2000, Game.num( "maxBoost" ) );
		Game.park();
		Game.waitFor( "the end of the boost", 7000, () -> Game.num( "maxBoost" ) == 1200 );
		assertTrue( System.currentTimeMillis() - taken > 4500 );
		assertEquals( 1200, Game.num( "boostSpeed" ) );
		Game.park();
	}

	@Test
	public void f_opponentsCrashSlowInWaterRideRampsThrowDustAndGetBumped() throws Exception
	{
		Object[] cars = (Object[])Game.get( Game.thread, "cars" );

		Object car = cars[0];
		Object body = Game.get( car, "body" );
		// Waits until the opponent is neither bumped nor lifted, so each retry places a car that
		// is on the ground.
		Game.Step grounded = () -> Game.waitFor( "the car on the ground", 5000, () -> !(Boolean)Game.get( car, "bumped" )
				&& (Integer)Game.get( body, "offsetY" ) == 0 );
		Game.retry( "the car's crash", () -> {
			grounded.run();
			Game.placeOn( "mine", body );
		}, () -> (Integer)Game.get( body, "offsetY" ) > 0 );

		// Water must bring the car's speed below three quarters of its topSpeed; with a topSpeed
		// of 800 that means under 600.
		int target = (Integer)Game.get( car, "topSpeed" );
		Game.retry( "the car slowing", () -> {
			grounded.run();
			Game.placeOn( "water", body );
		}, () -> (Integer)Game.get( car, "speed" ) < target * 3 / 4 );

		Game.retry( "the car on the ramp", () -> {
			grounded.run();
			Game.placeOn( "ramp", body );
		}, () -> (Boolean)Game.get( car, "onRamp" ) );

		// The player stands still: dust comes from the cars
		Object[] dust = (Object[])Game.get( Game.get( Game.thread, "dust" ), "sprites" );
		Game.waitFor( "dust behind a car", 2000, () -> {
			for( Object d : dust )
			{
				for( Object c : cars )
				{
					Object b = Game.get( c, "body" );
					// A dust sprite within 30 pixels of any car body on both axes counts; null
					// slots in the dust array are skipped.
					if( d != null && Math.abs( (Integer)Game.call( d, "getX" ) - (Integer)Game.call( b, "getX" ) ) < 30
						&& Math.abs( (Integer)Game.call( d, "getY" ) - (Integer)Game.call( b, "getY" ) ) < 30 ) { return true; }
				}
			}
			return false;
		} );

		// A car that drives into the standing player is bumped aside
		Object bumped = cars[1];
		Object other = Game.get( bumped, "body" );
		// The player is placed 20 pixels further down the track than the car's body, in its path,
		// so the car drives into the standing player.
		Game.place( Game.sprite( "player" ), (Integer)Game.call( other, "getX" ), (Integer)Game.call( other, "getY" ) + 20 );
		Game.waitFor( "the bump", 2000, () -> (Boolean)Game.get( bumped, "bumped" ) );
		Game.park();
	}
}
