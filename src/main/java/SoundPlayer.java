/*
 * Keeps a fixed-size table of media players indexed by id, each with its cached VolumeControl and
 * type. init must run before load, play, stop or setVolume, because all of them use the arrays it
 * allocates. load builds, realizes and prefetches a player once per id. play starts a player only
 * when the matching setting is on and the player is not already started: type 0 follows
 * Settings.musicOn and loops forever, and other types follow Settings.soundOn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

/**
 * Indexed by the type passed to load: 0 is MIDI, 1 is WAV and 2 is AMR.
 */
public static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav", "audio/amr" };
public static Player 		 		players[];
public static int					playerTypes[];
public static VolumeControl 		volumes[];

private static void stopAndReset( Player p )
{
	try
	{
		p.stop();
		p.deallocate();
	}
	catch( MediaException me )
	{
		me.printStackTrace();
	}
}

public static final void play( int id, boolean reset )
{
	Player p = players[id];
	if( p == null ) { return; }

	boolean enabled  = false;
	int type         = playerTypes[id];

	switch( type )
	{
		case 0: enabled = Settings.musicOn; break;
		default: enabled = Settings.soundOn;
	}

	if( enabled && p.getState() != Player.STARTED )
	{
		try
		{
			if( reset )
			{
				// With reset set, the player is stopped and deallocated, then realized and
				// prefetched again before start.
				stopAndReset( p );
				p.realize();
				p.prefetch();
			}

			p.start();
		}
		catch( MediaException e )
		{
			e.printStackTrace();
		}
	}
}

public static final void stop( int id )
{
	if( players[id] == null ) { return; }

	try
	{
		players[id].stop();
	}
	catch( MediaException e )
	{
		e.printStackTrace();
	}
}

public static final void load( int id, String fileIn, int type )
{
	// The player is already loaded
	if( players[id] != null )
	{
		return;
	}

	Player player = null;

	try
	{
		// The resource is looked up through String's class, so a relative fileIn resolves against
		// that class's package.
		DataInputStream fileContents = new DataInputStream( fileIn.getClass().getResourceAsStream( fileIn ) );
		player = Manager.createPlayer( fileContents, MIME_TYPES[type] );
	
		if( type == 0 )
		{
			player.setLoopCount( -1 );
		}

		player.realize();
		player.prefetch();
	}
	catch( MediaException e )
	{
		e.printStackTrace();
	}
	catch( IOException e )
	{
		e.printStackTrace();
	}
	
	// On a failed load the slot stays null, and play and stop then return early for that id.
	players[id] = player;
	
	// Cache metadata
	if( player != null )
	{
		volumes[id]     = (VolumeControl)player.getControl( "VolumeControl" );
		playerTypes[id] = type;	
	}
}

public static final void init( int count )
{
	players     = new Player[count];
	volumes	    = new VolumeControl[count];
	playerTypes = new int[count];
	// At this point no player is loaded, so the loop inside finds only null controls and just the
	// log takes effect. GameCanvas.create must already have run for the log call.
	setVolume( 256 );
}

public static final void setVolume( int volume )
{
	final int VOLUME_MAX = 100;
	
	// Scale to range [0..VOLUME_MAX];
	int lvl = volume * 256 * VOLUME_MAX >> 16;
	
	// For example, volume 128 gives 128 * 256 * 100 >> 16 = 50, and 256 gives 100.
	GameCanvas.getInstance().log( "Setting Volume: " + lvl + " (" + volume + ")" );

	for( int i = 0; i < volumes.length; i++ )
	{
		if( volumes[i] != null )
		{
			volumes[i].setLevel( lvl );
		}
	}
}

} // End of SoundPlayer
