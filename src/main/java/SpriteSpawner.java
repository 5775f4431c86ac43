/*
 * Keeps a fixed ring of short-lived particle sprites. spawn makes a camera-relative sprite with
 * its own copy of the template animation and writes it into the next slot, overwriting the oldest
 * once the ring is full. paint draws each live particle, advances its animation, and clears the
 * slot once the animation reports finished.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteSpawner extends Node
{

// Sprite array
public Sprite[] sprites;

// The index of the next free spot (the array wraps around)
private int nextSpotIndex  	= 0;

// Animation data to clone when making new particles
private FrameAnimation template;

// -------------------------------------------------------------------------------------------------

public SpriteSpawner( FrameAnimation template, int particleLimit )
{
	sprites  	   = new Sprite[particleLimit];
	this.template  = template;

	// Form the animation
	template.frameDuration = 100;
	// This changes the caller's template in place. Each particle copies it and then sets its own
	// duration to 80.
	template.setFrameOrder( new int[]{ 3, 2, 1, 2, 3 } );
}

// -------------------------------------------------------------------------------------------------

public final void spawn( int originX, int originY ) {

	Sprite particle = new Sprite( 1, 21, 22 );	
	particle.cameraRelative = true;
	particle.centered  = true;
	particle.addFrame( new FrameAnimation( template ) );
	particle.getCurrentFrame().frameDuration = 80;
	// Starts each particle at position 0 or 1 of the frame order, chosen at random.
	particle.getCurrentFrame().setFrame( Math.abs( GameThread.getInstance().random.nextInt() % 2 ) );
	particle.setRawPosition( originX, originY );
	particle.getCurrentFrame().start();

	sprites[nextSpotIndex++] = particle;
	// For example, with a limit of 20, the slot after 19 is 0.
	nextSpotIndex = Math.abs( nextSpotIndex % sprites.length );	

}

// -------------------------------------------------------------------------------------------------

public final void paint( Graphics g, Node parent )
{

	Sprite particle = null;
	for( int i = 0; i < sprites.length; i++ )
	{
		particle = sprites[i];

		if( particle != null )
		{	
			FrameAnimation frame = null;

			if( ( frame = particle.getCurrentFrame() ).finished )
			{
				sprites[i] = null;
			}
			else
			{
				particle.paint( g, null );
				frame.update();
			}
		}
	}
}

// -------------------------------------------------------------------------------------------------

} // End of SpriteSpawner
