import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game headless in MicroEmulator, as the phone would, and reaches its
 * classes (loaded by MicroEmulator's MIDlet class loader) by reflection. One game per JVM.
 */
public final class Game
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	public static MIDlet midlet;
	public static Object thread;	// The GameThread
	public static Thread emulator;	// Runs MicroEmulator's start, which calls App.startApp

	/** Starts the game and waits until its thread runs. */
	public static void start() throws Exception
	{
		emulator = new Thread( () -> Headless.main( new String[] { "--rms", "memory",
				"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "App" } ) );
		emulator.setDaemon( true );
		emulator.start();
		waitFor( "the MIDlet to start", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals( "App" )
				&& getStatic( "GameThread", "instance" ) != null );
		midlet = MIDletBridge.getCurrentMIDlet();
		thread = getStatic( "GameThread", "instance" );
	}

	/** Starts the game, skips the intro with F1 and waits for the main menu to take input. */
	public static void startToMenu() throws Exception
	{
		start();
		waitFor( "the intro", 20000, () -> get( thread, "introGroup" ) != null );
		press( SOFT1 );
		waitForMenu( 6 );
	}

	/** Waits until the menu of the given state takes input. */
	public static void waitForMenu( int state ) throws Exception
	{
		waitFor( "menu state " + state, 30000,
				() -> num( "phase" ) == 2 && num( "menuStep" ) >= 9 && num( "state" ) == state );
	}

	/** Waits until a race runs (past its countdown). */
	public static void waitForRacing() throws Exception
	{
		waitFor( "racing", 30000,
				() -> num( "phase" ) == 1 && num( "transitionState" ) == 3 && num( "gameState" ) == 2 );
	}

	public static Class<?> type( String name ) throws Exception
	{
		return ( midlet != null ? midlet : MIDletBridge.getCurrentMIDlet() ).getClass().getClassLoader().loadClass( name );
	}

	private static Field field( Class<?> c, String name ) throws Exception
	{
		for( ; c != null; c = c.getSuperclass() )
		{
			try {
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				return f;
			} catch( NoSuchFieldException e ) {}
		}
		throw new NoSuchFieldException( name );
	}

	public static Object get( Object o, String name ) throws Exception
	{
		return field( o.getClass(), name ).get( o );
	}

	public static void set( Object o, String name, Object value ) throws Exception
	{
		field( o.getClass(), name ).set( o, value );
	}

	public static Object getStatic( String className, String name ) throws Exception
	{
		return field( type( className ), name ).get( null );
	}

	public static void setStatic( String className, String name, Object value ) throws Exception
	{
		field( type( className ), name ).set( null, value );
	}

	/** A numeric field of the GameThread. */
	public static int num( String name ) throws Exception
	{
		return ( (Number)get( thread, name ) ).intValue();
	}

	public static Object call( Object o, String name, Object... args ) throws Exception
	{
		Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass();
		for( ; c != null; c = c.getSuperclass() )
		{
			for( Method m : c.getDeclaredMethods() )
			{
				if( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
				{
					m.setAccessible( true );
					return m.invoke( o instanceof Class ? null : o, args );
				}
			}
		}
		throw new NoSuchMethodException( name );
	}

	public static String string( int i ) throws Exception
	{
		return ( (String[])getStatic( "StringTable", "strings" ) )[i];
	}

	private static Object canvas() throws Exception
	{
		return call( type( "GameCanvas" ), "getInstance" );
	}

	/** Presses and releases a key, then lets the game see it. */
	public static void press( int key ) throws Exception
	{
		key( key, true );
		key( key, false );
		Thread.sleep( 150 );
	}

	public static void hold( int key, long millis ) throws Exception
	{
		key( key, true );
		Thread.sleep( millis );
		key( key, false );
	}

	public static void waitFor( String what, long millis, Callable<Boolean> condition ) throws Exception
	{
		// A condition that throws (a part not built yet) counts as not holding
		long end = System.currentTimeMillis() + millis;
		Exception last = null;
		while( true )
		{
			try {
				if( condition.call() ) { return; }
			} catch( Exception e ) {
				last = e;
			}
			if( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "Timed out waiting for " + what, last );
			}
			Thread.sleep( 20 );
		}
	}

	/** From the main menu's first entry: moves down to entry i and opens it. */
	public static void openMenuEntry( int i ) throws Exception
	{
		for( int k = num( "mainMenuIndex" ); k < i; k++ )
		{
			press( DOWN );
		}
		press( FIRE );
	}

	/** From the main menu: starts a cup and waits until the race runs. */
	public static void startCup() throws Exception
	{
		openMenuEntry( 0 );
		waitForRacing();
	}

	public static Object sprite( String name ) throws Exception
	{
		return get( thread, name );
	}

	/** Brakes until the player's car stands. */
	public static void halt() throws Exception
	{
		key( UP, true );
		waitFor( "the car to stop", 5000, () -> num( "boostSpeed" ) == 0 );
		key( UP, false );
	}

	/** Puts a sprite at a pixel position, again until the game has taken it (a moving one may be a little further on). */
	public static void place( Object sprite, int x, int y ) throws Exception
	{
		for( int i = 0; i < 20; i++ )
		{
			set( sprite, "posX", x << 8 );
			set( sprite, "posY", y << 8 );
			Thread.sleep( 40 );
			int at = (Integer)call( sprite, "getY" );
			if( (Integer)call( sprite, "getX" ) == x && at >= y && at < y + 30 ) { return; }
		}
	}

	/** Puts the player's car on the next pickup of the named kind ahead of the camera, and waits until it is taken. */
	public static void takeNext( String kind ) throws Exception
	{
		int camera = num( "cameraY" ) >> 8;
		for( Object pickup : (Object[])get( thread, kind ) )
		{
			if( (Boolean)get( pickup, "visible" ) && (Integer)call( pickup, "getY" ) > camera + 2 )
			{
				place( get( thread, "player" ), (Integer)call( pickup, "getX" ), (Integer)call( pickup, "getY" ) );
				waitFor( "the pickup", 2000, () -> !(Boolean)get( pickup, "visible" ) );
				return;
			}
		}
		throw new AssertionError( "No " + kind + " ahead" );
	}

	private static final java.util.Set<Integer> held = new java.util.HashSet<Integer>();

	/** Keeps a key down (true) or lets it go, as a keyboard does: only a key that is down goes up. */
	public static void key( int key, boolean down ) throws Exception
	{
		if( down ? held.add( key ) : held.remove( key ) )
		{
			call( canvas(), down ? "keyPressed" : "keyReleased", key );
		}
	}

	private static final String[] TRACK = { "obstacleLeft", "obstacleRight", "mine", "water", "ramp" };

	/**
	 * Finds a place where the named repeater (rock, mine, water, ramp) touches a sprite, asking the
	 * repeaters themselves with a probe sprite, and puts the sprite there: the player's car on the
	 * road ahead of the camera (which only moves forward), an opponent's car anywhere ahead of the
	 * standing player's car, so that it does not run into it.
	 */
	public static void placeOn( String repeater, Object sprite ) throws Exception
	{
		boolean player = sprite == get( thread, "player" );
		for( int tries = 0; tries < 10; tries++ )
		{
			waitFor( "the end of blinking", 5000, () -> !player || !(Boolean)get( thread, "crashed" ) );
			int camera = num( "cameraY" ) >> 8;
			int[] at = player ? find( repeater, camera + 2, camera + 1800, 64, 177 )
							  : find( repeater, camera + 60, camera + 1800, -60, 300 );
			if( at != null )
			{
				place( sprite, at[0], at[1] );
				return;
			}
			// None in reach: the repeater hits with one copy only, the one after the camera's multiple of
			// its spacing, so on to just past the next multiple, from where that copy lies ahead
			Object car = get( thread, "player" );
			int spacing = (Integer)get( get( thread, repeater ), "spacing" );
			place( car, (Integer)call( car, "getX" ), ( camera / spacing + 1 ) * spacing + 2 );
			park();
		}
		throw new AssertionError( "No " + repeater + " within reach" );
	}

	/** Stops the player's car, once the camera has settled, where nothing on the track touches it. */
	public static void park() throws Exception
	{
		Object player = get( thread, "player" );
		key( DOWN, false );
		for( int tries = 0; tries < 20; tries++ )
		{
			halt();
			// Sideways on the same line, which leaves the camera where it is, until the camera stands: from
			// a gap under 16 its step is 0, so the places where the track hits, which move with it, stay
			int[] at = null;
			boolean settled;
			do
			{
				settled = Math.abs( num( "cameraY" ) - (Integer)get( player, "posY" ) ) < 16;
				int y = (Integer)call( player, "getY" );
				at = find( null, y, y + 1, 64, 177 );
				if( at != null ) { steer( at[0] ); }
				Thread.sleep( 100 );
			} while( !settled );
			if( at != null ) { return; }
			hold( DOWN, 300 );
		}
		throw new AssertionError( "No place to park" );
	}

	/** While the car drives, steers it (sets its x) onto the next place where the repeater touches it. */
	public static void steerOnto( String repeater ) throws Exception
	{
		Object player = get( thread, "player" );
		for( int tries = 0; tries < 100; tries++ )
		{
			int y = (Integer)call( player, "getY" );
			int[] at = find( repeater, y + 60, y + 200, 64, 177 );
			if( at != null )
			{
				steer( at[0] );
				return;
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "No " + repeater + " ahead" );
	}

	/** Sets the player's car's x, again until the game has taken it; y and the camera stay. */
	private static void steer( int x ) throws Exception
	{
		Object player = get( thread, "player" );
		for( int i = 0; i < 10 && (Integer)call( player, "getX" ) != x; i++ )
		{
			set( player, "posX", x << 8 );
			Thread.sleep( 10 );
		}
	}

	/** A pixel position in the given bounds where the named repeater, and no other (or with null none), touches a car. */
	private static int[] find( String repeater, int fromY, int toY, int fromX, int toX ) throws Exception
	{
		Object probe = type( "Sprite" ).getConstructor( int.class, int.class, int.class ).newInstance( 1, 44, 43 );
		Method hits = type( "ImageRepeater" ).getMethod( "hits", type( "Sprite" ) );
		Field posX = field( probe.getClass(), "posX" ), posY = field( probe.getClass(), "posY" );
		Object[] track = new Object[TRACK.length];
		for( int i = 0; i < TRACK.length; i++ ) { track[i] = get( thread, TRACK[i] ); }
		for( int y = fromY; y < toY; y += 3 )
		{
			for( int x = fromX; x < toX; x += 3 )
			{
				posX.set( probe, x << 8 );
				posY.set( probe, y << 8 );
				boolean found = true;
				for( int i = 0; i < TRACK.length; i++ )
				{
					boolean hit = (Boolean)hits.invoke( track[i], probe );
					found &= TRACK[i].equals( repeater ) == hit;
				}
				// and no pickup there
				for( String kind : new String[] { "cheeses", "lifePowerups", "speedPowerups" } )
				{
					for( Object pickup : (Object[])get( thread, kind ) )
					{
						found = found && ( !(Boolean)get( pickup, "visible" ) || Math.abs( ( (Integer)get( pickup, "posX" ) >> 8 ) - x ) > 40
										   || Math.abs( ( (Integer)get( pickup, "posY" ) >> 8 ) - y ) > 40 );
					}
				}
				if( found ) { return new int[] { x, y }; }
			}
		}
		return null;
	}

	public interface Step { void run() throws Exception; }

	/** Takes a step again, up to five times, until the condition holds within three seconds: on a busy track water, a crash or another car may get in the way. */
	public static void retry( String what, Step step, Callable<Boolean> condition ) throws Exception
	{
		for( int tries = 1; ; tries++ )
		{
			step.run();
			try {
				waitFor( what, 3000, condition );
				return;
			} catch( AssertionError e ) {
				if( tries == 5 ) { throw e; }
			}
		}
	}
}
