/*
 * Stand-in for the phone's media player: a player that makes no sound (see Manager). It moves
 * through the MMAPI states and keeps its loop count and volume level.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public final class SilentPlayer implements Player, VolumeControl
{

public final String type;
public final byte[] data;
public int loopCount	= 1;
private int state		= UNREALIZED;
private int level		= 100;
private boolean muted	= false;

public SilentPlayer( String type, byte[] data )
{
	this.type = type;
	this.data = data;
}

public void realize() throws MediaException
{
	if( state == CLOSED ) { throw new IllegalStateException( "closed" ); }
	if( state == UNREALIZED ) { state = REALIZED; }
}

public void prefetch() throws MediaException
{
	realize();
	if( state == REALIZED ) { state = PREFETCHED; }
}

public void start() throws MediaException
{
	prefetch();
	// This player stays STARTED until stopped. A real MMAPI player drops back to PREFETCHED at the
	// end of its media.
	state = STARTED;
}

public void stop() throws MediaException
{
	if( state == CLOSED ) { throw new IllegalStateException( "closed" ); }
	if( state == STARTED ) { state = PREFETCHED; }
}

public void deallocate()
{
	if( state == CLOSED ) { throw new IllegalStateException( "closed" ); }
	if( state > REALIZED ) { state = REALIZED; }
}

public void close()					{ state = CLOSED; }
public int getState()				{ return state; }
public void setLoopCount( int count )	{ loopCount = count; }
public String getContentType()		{ return type; }
public long setMediaTime( long now )	{ return 0; }
public long getMediaTime()			{ return 0; }
public long getDuration()			{ return 0; }
/**
 * Listeners are dropped, so no player events ever arrive, unlike MMAPI players, which post them.
 */
public void addPlayerListener( PlayerListener listener ) {}
public void removePlayerListener( PlayerListener listener ) {}

public Control[] getControls()		{ return new Control[] { this }; }

public Control getControl( String name )
{
	return name.endsWith( "VolumeControl" ) ? this : null;
}

public int setLevel( int level )
{
	this.level = Math.max( 0, Math.min( 100, level ) );
	return this.level;
}

public int getLevel()				{ return level; }
public void setMute( boolean mute )	{ muted = mute; }
public boolean isMuted()			{ return muted; }

} // End of SilentPlayer
