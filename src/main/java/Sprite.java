/*
 * A drawable node that shows either one fixed image or the current frame of one of several frame
 * animations, at a fixed point position optionally offset by the camera. getDrawX and getDrawY
 * turn posX and posY into screen pixels. paint adds the parent's draw position and any sway step,
 * and centered picks the anchor. getCurrentFrame and advance act on the animation selected by
 * currentFrame, which addFrame sets to the newest one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Node {
	
public final int width;
public final int height;
/**
 * A lift in fixed point units that getDrawY subtracts, only for camera-relative sprites.
 */
public int offsetY 							= 0;
/**
 * Allocated only by the (maxFrames, w, h) constructor; sprites built from an Image must not call
 * getCurrentFrame, addFrame or advance.
 */
private FrameAnimation[] frames; 			// A collection of frame animations
private int frameCount 						= 0;
public int currentFrame 					= 0; // The index of the current animation frame
public final Image image;
public boolean centered						= false;
private int[] swayOffsetsX;					// X Axis
/**
 * Offsets stepped through one at a time, every period paint calls; setSway sets the Y axis.
 */
private int[] swayOffsetsY;					// Y Axis
private int swayIndexX;						// ^^
private int swayIndexY;						// ^^
public int swayTimerX;						// ^^
public int swayTimerY;						// ^^
private int swayPeriodX;					// ^^
private int swayPeriodY;					// ^^

//------------------------------------------------------------------------------------------------

public Sprite( int maxFrames, int w, int h )
{
	frames = new FrameAnimation[maxFrames];
	width  = w;
	height = h;
	image  = null;
}

//------------------------------------------------------------------------------------------------

public Sprite( Image image )
{	
	this.image = image;
	this.width = image.getWidth();
	this.height = image.getHeight();
}

//------------------------------------------------------------------------------------------------

public final FrameAnimation getCurrentFrame() 
{
	return frames[currentFrame];
}

//------------------------------------------------------------------------------------------------

public final int addFrame( FrameAnimation frame ) 
{
	frames[frameCount] = frame;
	// For example, the first call returns 0 and makes it current, and the second returns 1. The
	// array size from the constructor bounds how many frames can be added.
	return currentFrame = frameCount++;
}

//------------------------------------------------------------------------------------------------

public final void paint( Graphics g, Node parent )
{	
	int parentX = 0;
	int parentY = 0;
	
	if( parent != null )
	{
		parentX = parent.getDrawX();
		parentY = parent.getDrawY();
	}
	
	if( swayOffsetsX != null )
	{
		// The countdown runs per paint call, not per time. With period 3 the offset index advances
		// every third paint and wraps to 0 after the last offset.
		swayTimerX--;

		if( swayTimerX <= 0 )
		{
			swayTimerX = swayPeriodX;
			swayIndexX++;
			swayIndexX %= swayOffsetsX.length;
		}

		parentX += swayOffsetsX[swayIndexX];
	}

	if( swayOffsetsY != null )
	{
		swayTimerY--;

		if( swayTimerY <= 0 )
		{
			swayTimerY = swayPeriodY;
			swayIndexY++;
			swayIndexY %= swayOffsetsY.length;
		}

		// Sway shifts only the drawing; posY is unchanged.
		parentY += swayOffsetsY[swayIndexY];
	}

	if( image == null )
	{
		FrameAnimation frame = frames[currentFrame];
	
		// centered only moves the anchor to the image center.
		if( centered )
		{
			// Each frame's own offsetX and offsetY are added under both anchors.
			g.drawImage(
						frame.currentFrame(),
						parentX + getDrawX() + frame.offsetX,
						parentY + getDrawY() + frame.offsetY,
						Graphics.HCENTER | Graphics.VCENTER
						);	
		}
		else
		{
			g.drawImage(
						frame.currentFrame(),
						parentX + getDrawX() + frame.offsetX,
						parentY + getDrawY() + frame.offsetY,
						Graphics.TOP | Graphics.LEFT
						);	
		}
	}
	else
	{
		if( centered )
		{
			g.drawImage(
						image,
						parentX + getDrawX(),
						parentY + getDrawY(),
						Graphics.HCENTER | Graphics.VCENTER
						);	
		}
		else
		{
			g.drawImage(
						image,
						parentX + getDrawX(),
						parentY + getDrawY(),
						Graphics.TOP | Graphics.LEFT
						);	
		}
	}
}

//------------------------------------------------------------------------------------------------

public final void advance()
{
	getCurrentFrame().update();
}

//------------------------------------------------------------------------------------------------

public final int getSize()
{
	// Returns the larger side; for example, 21 by 22 gives 22.
	return Math.max( width, height );
}

//------------------------------------------------------------------------------------------------

public final void setSway( int[] offsets, int period )
{
	// Starting the timer at a full period shows offsets[0] for the first period paints before
	// stepping.
	swayOffsetsY = offsets;
	swayTimerY   = period;
	swayPeriodY  = swayTimerY;
	swayIndexY   = 0;
}

//------------------------------------------------------------------------------------------------

public final int getDrawX()
{
	// Camera-relative nodes use fixed point world positions minus the camera. Y also subtracts offsetY.
	if( cameraRelative )
		return GameThread.fromFixed( posX - GameThread.getInstance().cameraX );
	else
		return GameThread.fromFixed( posX );
}

//------------------------------------------------------------------------------------------------

public final int getDrawY()
{
	// Without cameraRelative, offsetY is ignored.
	if( cameraRelative )
		return GameThread.fromFixed( posY - GameThread.getInstance().cameraY - offsetY );
	else
		return GameThread.fromFixed( posY );
}

//------------------------------------------------------------------------------------------------

} // End of Sprite
