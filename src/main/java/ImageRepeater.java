/*
 * Draws one image, or successive frames of an animation, repeated down a column at a fixed pixel
 * spacing and scrolled vertically, with an optional sine or random sideways offset per tile; hits
 * tests a sprite against a single tile. paint finds the first tile from the scroll value, steps y
 * by spacing until the screen bottom, and restores waveIndex afterwards. Horizontal placement
 * follows camera X when cameraRelative is set, and scrollOffsetX otherwise.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Repeats an image or animation frame down a column every spacing pixels, scrolled by the camera
 * when cameraRelative, otherwise by scrollOffsetX and scrollOffset.
 */
public final class ImageRepeater extends Node {

public FrameAnimation animation;
public Image image;
public int spacing;
public int startOffset;
public int scrollOffsetX;
public int scrollOffset  = 0;
public int waveIndex     = 0;
public int waveShift     = 1;
public boolean wavy		 = false;
private boolean randomized = false;
/**
 * Sideways offsets filled by setJitter; paint looks them up by (scroll + y) modulo 100.
 */
private int[] jitter	 = new int[100];

//-------------------------------------------------------------------------------------------------

public ImageRepeater( FrameAnimation animation,
					  int spacing, int screenX, int scrollOffsetX, int startOffset, boolean wavy )
{
	init( spacing, screenX, scrollOffsetX, startOffset, wavy, null, animation );
}

//-------------------------------------------------------------------------------------------------

public ImageRepeater( Image image,
				      int spacing, int screenX, int scrollOffsetX, int startOffset, boolean wavy )
{
	init( spacing, screenX, scrollOffsetX, startOffset, wavy, image, null );
}

//-------------------------------------------------------------------------------------------------

private void init( int spacing, int screenX, int scrollOffsetX, int startOffset, boolean wavy,
					Image image, FrameAnimation animation )
{
	this.spacing     = spacing;
    this.startOffset = startOffset;
    this.scrollOffsetX = scrollOffsetX;
    this.image       = image;
	this.animation   = animation;
    
	posX = GameThread.toFixed( screenX );
	
	this.wavy 		 = wavy;

	// Camera scrolling is the default. Set cameraRelative false to scroll by scrollOffset instead.
	cameraRelative   = true;
}

//-------------------------------------------------------------------------------------------------

public final void paint( Graphics g, Node parent ) {

	// The column's scroll in pixels, reduced by startOffset so tiles begin lower on screen.
	int scroll = 0 - startOffset;

	scroll += cameraRelative ?
			  GameThread.fromFixed( GameThread.getInstance().cameraY ) :
			  GameThread.fromFixed( scrollOffset );

    // For example, scroll 250 and spacing 60 give firstIndex 4, firstImageY 240 and startY -10,
    // then -210 after the extra 200 pixels above.
    int firstIndex = ( scroll / spacing );
	int firstImageY = firstIndex * spacing;
    int startY = firstImageY - scroll;
	startY -= 200;

	if( animation != null )
	{
		// The animation starts at the first tile's index, and each tile below advances it by one
		// frame, so a tile keeps its frame as it scrolls.
		animation.setFrame( firstIndex );
	}

	// Rows stop once y reaches the screen height minus startOffset; since mainY adds startOffset
	// back, this is the screen bottom when there is no parent.
	int limit = GameCanvas.getInstance().getHeight() - startOffset;

	int mainX = getX() + ( cameraRelative ? 
							 -GameThread.fromFixed( GameThread.getInstance().cameraX )
							 :
							 scrollOffsetX );
	
	int mainY = startOffset;

	if( parent != null )
	{
		mainX += parent.getDrawX();
		mainY += parent.getDrawY();
	}

	int drawX = 0;
	int drawY = 0;

	int orig = waveIndex;

    for( int y = startY; y < limit; y += spacing )
	{
		Image img;

		if( image != null )
		{
			img = image;
		}
		else
		{
			img = animation.currentFrame();
			animation.nextFrame( true );
		}

		drawX = mainX;

		if( wavy )
		{
			// For example, waveShift 1 with scroll + y = 30 gives index 15. Math.abs after % keeps
			// negative sums inside the sine table.
			waveIndex = ( scroll + y ) >> waveShift;
			waveIndex = Math.abs( waveIndex % SineTable.sine.length );
			drawX += SineTable.sine[waveIndex];
		}
		else if( randomized )
		{
			int i = ( scroll + y ) % jitter.length;
			i = Math.abs( i );
			drawX += jitter[i];
		}
		
		drawY = mainY + y;

        g.drawImage( img,
                     drawX,
                     drawY,
                     Graphics.TOP | Graphics.LEFT );
    }

	// Restoring waveIndex means paint leaves the field as it found it.
	waveIndex = orig;
}

//-------------------------------------------------------------------------------------------------

public final boolean hits( Sprite sprite )
{
	int scroll = cameraRelative ? 
				 GameThread.fromFixed( GameThread.getInstance().cameraY ) :
				 GameThread.fromFixed( scrollOffset );

    int firstIndex = ( scroll / spacing );
	// Takes the second tile's top as spacing * (firstIndex + 1) + startOffset - 200. For example,
	// scroll 250, spacing 60 and startOffset 0 give y = 100.
	int y = spacing * ( firstIndex + 1 ) + startOffset;
	y -= 200;
	int x = getX();
	
	if( randomized )
	{
		int i = y % jitter.length;
		i = Math.abs( i );
		x += jitter[i];
	}

	Image img = null;

	if( animation != null )
	{
		animation.setFrame( firstIndex );
		img = animation.currentFrame();
	}
	else
	{
		img = image;
	}

	x += img.getWidth() >> 1;
	y += img.getHeight() >> 1;
	
	int xDiff = Math.abs( sprite.getX() - x );
	int yDiff = Math.abs( sprite.getY() - y );

	// The sprite hits only when its position lies strictly within half the tile's width and half
	// its height of the tile center.
	if( xDiff < ( img.getWidth() >> 1 )
	&&  yDiff < ( img.getHeight() >> 1 ) )
	{
		return true;
	}
	
	return false;
}

//-------------------------------------------------------------------------------------------------

public final void setJitter( boolean active, int amount )
{
	randomized = active;
	Random random = new Random();

	for( int i = 0; i < jitter.length; i++ )
	{
		// Each value lies between -(amount - 1) and amount - 1 because % keeps the sign of
		// nextInt. An amount of zero throws ArithmeticException.
		jitter[i] = random.nextInt() % amount;
	}

	if( randomized )
	{
		// paint checks wavy before randomized, so the wave is switched off to let the jitter show.
		wavy = false;
	}
}

//-------------------------------------------------------------------------------------------------

} // End of ImageRepeater class
