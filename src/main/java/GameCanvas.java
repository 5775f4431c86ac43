import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * addSprite queues nodes for the next paint, which draws them in order and then empties the queue.
 */
public final class GameCanvas extends Canvas
{
    // Members
private final short screenWidth;
private final short screenHeight;
private boolean needsClear 		= false; 	// Controls when to clear the screen
public boolean painted     		= true;  	// Is the scene painted?
public int clearColor      		= 0x000000; // Which color to clear to
private short clipX 			= 0;     	// Control the clip rect
private short clipY 			= 0;     	// ^^
private short clipW				= 0;     	// ^^
private short clipH				= 0;     	// ^^
private Node[] sprites;
private int spriteCount			= 0;     	// Number of sprites drawn thus far in this update
private static GameCanvas instance = null;

    // Controls
public int pressedBits     		= 0; 		// Keys pressed on this cycle (bitmask)
public int lastPressedBits 		= 0;
public int heldBits    			= 0; 		// Keys held down

    // -------------------------------------------------------------------------------------------

public GameCanvas( int spritesLimit )
{
	// Full screen mode is set before getWidth/getHeight so the stored size covers the whole
	// display.
	setFullScreenMode( true );

	screenWidth = (short)getWidth();
	screenHeight = (short)getHeight();
	
	log( "Screen Dimensions: " + screenWidth + "x" + screenHeight + "." );

	clipW = screenWidth;
	clipH = screenHeight;

	sprites = new Node[spritesLimit];
}

    // -------------------------------------------------------------------------------------------
    // Allow GameThread to do Graphics operations

public final void paint( Graphics g )
{
	g.setClip( clipX, clipY, clipW, clipH );

	// Clear screen (if needed)
	if( needsClear )
	{
		g.setColor( clearColor );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		needsClear = false;
	}

	for( int i = 0; i < spriteCount; i++ )
	{
		sprites[i].paint( g, null );
	}
	
	// Flush
	spriteCount = 0;
	painted = true;
}

    // -------------------------------------------------------------------------------------------

public final void setClearColor( int color )
{
	needsClear = true;
	clearColor = color;
}

    // -------------------------------------------------------------------------------------------

public final void requestRepaint()
{
	// repaint is asynchronous, so painted stays false until paint runs.
	painted = false;
	repaint();
}

    // -------------------------------------------------------------------------------------------
    // A bitmask indicating which keys correspond to which bits

private int keyToBit( int key )
{
	// Negative game key codes and number keys share bits, so either can be tested. Unknown keys
	// are logged and give 0.
	switch( key )
	{
		case -7: 					return 0x40;

		case -6: 					return 0x20;

		case -5:
		case Canvas.KEY_NUM5:       return 0x10;// Fire

		case -4:
		case Canvas.KEY_NUM6: 		return 0x8;	// Right

		case -3:
		case Canvas.KEY_NUM4: 		return 0x4;	// Left

		case -2:
		case Canvas.KEY_NUM8:      	return 0x2;	// Down

		case -1:
		case Canvas.KEY_NUM2: 		return 0x1;	// Up

		default:
			log( "keyToBit(): Unknown Key (" + key + ")!" );
			return 0x0;
	}
}

    // -------------------------------------------------------------------------------------------
    // Forwards keypresses to the GameThread

public final synchronized void keyPressed( int key )
{
	// pressedBits gathers presses until latchKeys. heldBits tracks keys currently down.
	pressedBits |= keyToBit( key );
	heldBits	|= keyToBit( key );
}

public final void keyReleased( int key )
{
	heldBits &= ~keyToBit( key );
}

// -------------------------------------------------------------------------------------------------

public final synchronized void latchKeys()
{
	// Call once per update. Presses since the previous latch become visible to isPressed, and
	// gathering restarts.
	lastPressedBits = pressedBits;
	pressedBits     = 0x0;
}

// -------------------------------------------------------------------------------------------------
// Call from GameThread to check whether a key is still held down

public final boolean isHeld( int keyBit )
{
	// Takes a bitmask, not a key code. Any shared bit counts as held.
	if( ( heldBits & keyBit ) > 0 )
	{
		return true;
	}

	return false;
}

// -------------------------------------------------------------------------------------------------
// Check whether a certain key has been pressed since the last update

public final boolean isPressed( int keyBit )
{
	if( ( lastPressedBits & keyBit ) > 0 )
	{
		return true;
	}

	return false;
}

// -------------------------------------------------------------------------------------------------

public static final void create( int spritesLimit )
{
	instance = new GameCanvas( spritesLimit );
}

// -------------------------------------------------------------------------------------------------

public static final GameCanvas getInstance()
{
	return instance;
}

// -------------------------------------------------------------------------------------------------

public final void addSprite( Node addMe )
{
	// Invisible nodes are skipped. At most spritesLimit nodes may be queued between paints.
	if( !addMe.visible ) { return; }	
	sprites[spriteCount++] = addMe;
}

// -------------------------------------------------------------------------------------------------

public final void log( String label )
{
	System.out.println( label ); 		// Emulator Console
}

// -------------------------------------------------------------------------------------------------

public final Image loadImage( String resource )
{
	// Logs the IOException and returns null instead of throwing.
	Image img = null;

	// Load image
	try {
		img = Image.createImage( resource );
		log( "Loaded image '" + resource + "' (" + img.getWidth() + "x" + img.getHeight() + ")." );
	} catch( IOException ioe ) {
		log( "Error loading image '" + resource + "': " + ioe );
	}

	return img;
}

// -------------------------------------------------------------------------------------------------

} // End of GameCanvas class
