/*
 * Stand-in for the phone's media player (MMAPI Manager). MicroEmulator has no AMR player and these
 * machines have no audio device, so createPlayer hands out a silent player that keeps the player
 * states, loop count and volume level the game relies on. Written from the game's callers.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{

public static Player createPlayer( InputStream stream, String type ) throws IOException, MediaException
{
	// Reads the whole clip, as a player would before it is realized
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	byte[] buffer = new byte[1024];
	for( int n; ( n = stream.read( buffer ) ) != -1; )
	{
		data.write( buffer, 0, n );
	}

	return new SilentPlayer( type, data.toByteArray() );
}

} // End of Manager
