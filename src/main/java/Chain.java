public final class Chain
{

public final Sprite leftLimb;
public final Sprite rightLimb;
public final Sprite hub;
private final Sprite anchor;
private final int startY;
public int offset			   = 0;
public int targetOffset;
private int direction			= 1;
private boolean pulling 		= false;
private long pullStartTime		= 0;
private long lastSwingTime		= 0;
public int velocity				= 0;
public int maxVelocity			= 100;
private boolean blocked;
public boolean done;
public boolean onRamp;

// ------------------------------------------------------------------------------------------------

public Chain( Sprite leftLimb, Sprite hub, Sprite rightLimb, Sprite anchor, int startY )
{
	this.leftLimb = leftLimb;
	// Limbs and hub are drawn centered, at world positions offset by the camera.
	this.leftLimb.flipped  = true;
	this.leftLimb.mirrored = true;

	this.hub = hub;
	this.hub.flipped       = true;
	this.hub.mirrored      = true;
	
	this.rightLimb = rightLimb;
	this.rightLimb.flipped  = true;
	this.rightLimb.mirrored = true;

	this.anchor = anchor;

	this.leftLimb.setRawPosition( this.leftLimb.posX, this.leftLimb.posY );
	this.startY = startY;
	targetOffset = startY;
	blocked = false;
	done    = false;
}

// ------------------------------------------------------------------------------------------------

public final void update( Chain[] chains )
{
	GameThread game = GameThread.getInstance();

	int newX = leftLimb.posX;
	int newY = leftLimb.posY;
	// Positions are fixed point, and the working Y includes the vertical piston offset.
	newY    += offset;

	int anchorX = anchor.posX;

	// Following player
	if( !pulling )
	{
		// Are we moving vertically relative to the player?
		int playerY = game.player.posY;
		int yDiff = Math.abs( newY - playerY );
	
		// Steers by the anchor only while the player is within 120 pixels vertically and at a
		// greater Y.
		if( GameThread.fromFixed( yDiff ) < 120 
		&&  playerY > newY )
		{
			// X piston
			int xDiff = GameThread.fromFixed( Math.abs( newX - anchorX ) );
	
			// Move the chain to line up with the anchor
			if( xDiff < 40 )
			{
				// Subtraction binds before the shift. For example, xDiff 30 gives (30 - 40) << 5 =
				// -320, with the sign flipped by the anchor's side of screen center.
				int diff = xDiff - 40 << 5;
				int halfWidth = GameCanvas.getInstance().getWidth() >> 1;
				int anchorScreenX = GameThread.fromFixed( anchorX );
				int anchorRelativeToCenter = anchorScreenX - halfWidth;

				if( anchorRelativeToCenter > 0 )
					newX += diff;
				else
					newX -= diff;
			}
		}
		else
		{
			// Hover toward the center of the track
			int tmp = ( game.trackWidth >> 1 ) - 20;
			int xDiff = tmp - Math.abs( GameThread.fromFixed( newX ) );
			newX += xDiff << 2;
		}

		// Compare with other chains
		for( int i = 0; i < chains.length; i++ )
		{
			Chain chain = chains[i];

			if( chain == this ) { continue; }

			yDiff = GameThread.fromFixed( Math.abs( newY - chain.leftLimb.posY ) );
			int xDiff = GameThread.fromFixed( Math.abs( newX - chain.leftLimb.posX ) );

			// blocked sets within 20 pixels on both axes and clears only beyond 30 pixels
			// vertically. In between it keeps its value, even across other chains in this loop.
			if( yDiff < 20 )
			{
				if( xDiff < 20 )
				{
					blocked = true;
				}
			}
			else if( yDiff > 30 )
			{
				blocked = false;
			}
		
			if( blocked )
			{
				// Pushes away from the other chain, by four times the pixel gap.
				int newXDiff = xDiff * ( ( newX > chain.leftLimb.posX ) ? 1 : -1 );
				newX += newXDiff << 2;
			}
		}

		// Animation
		int diff = leftLimb.posX - newX;

		// Limb frames step only when this update moves more than 100 fixed units. Otherwise both
		// snap back to frame 0.
		if( Math.abs( diff ) > 100 )
		{
			FrameAnimation left = leftLimb.getCurrentFrame();
			FrameAnimation right = rightLimb.getCurrentFrame();

			if( diff > 0 )
			{
				if( left.frameIndex != 1 )
				{
					left.nextFrame( true );
					right.nextFrame( true );
				}
			}
			else
			{
				if( left.frameIndex != ( left.frames.length - 1 ) )
				{
					left.previousFrame( true );
					right.previousFrame( true );
				}
			}
		}
		else
		{
			leftLimb.getCurrentFrame().setFrame( 0 );
			rightLimb.getCurrentFrame().setFrame( 0 );
		}
	}
	// Moving to anchor
	else
	{
		targetOffset = 0;
		leftLimb.getCurrentFrame().nextFrame( true );
		rightLimb.getCurrentFrame().nextFrame( true );

		// X piston
		int xDiff = GameThread.fromFixed( Math.abs( newX - anchorX ) );
		// Again (xDiff - 40) << 7, made positive, so the direction comes only from faceAnchor.
		newX += Math.abs( xDiff - 40 << 7 ) * direction;

		// Hold at the anchor for a second, then resume following
		if( offset == targetOffset 
		&& leftLimb.getCurrentFrame().frameIndex == 0 )
		{
			if( pullStartTime == 0 )
			{
				pullStartTime = System.currentTimeMillis();
			}
			else
			{	
				if( System.currentTimeMillis() - pullStartTime > 1000 )
				{	
					pulling 	 = false;
					targetOffset = startY;
					pullStartTime = 0;
				}
			}
		}
	}

	// Vertical piston
	int vDiff = targetOffset - offset;
	// Halves the gap each update. Coming from above it arrives exactly, since -1 >> 1 is -1. A
	// positive gap stops at 1, for example 8, 4, 2, 1.
	offset += vDiff >> 1;

	// Falls by 200 per update and is clamped at 0, where velocity resets. crash sets 2500.
	velocity -= 200;
	leftLimb.offsetY += velocity;
	rightLimb.offsetY = leftLimb.offsetY;

	if( leftLimb.offsetY < 0 )
	{
		leftLimb.offsetY = 0;
		rightLimb.offsetY = 0;
		velocity = 0;
	}

	int pistonOffsetAbs = GameThread.fromFixed( leftLimb.offsetY );

	// The hub frame follows the piston height in pixels: above 40, above 20, otherwise 0.
	if( pistonOffsetAbs > 40 )
		hub.getCurrentFrame().setFrame( 2 );
	else if( pistonOffsetAbs > 20 )
		hub.getCurrentFrame().setFrame( 1 );
	else
		hub.getCurrentFrame().setFrame( 0 );

	leftLimb.setRawPosition( newX, newY );
	rightLimb.setRawPosition( newX, newY );

	hub.setRawPosition( newX, newY );
	
	// Particles
	final long now = System.currentTimeMillis();

	// Particles only appear while offset exceeds 500.
	if( offset <= 500 ) { return; }

	// A random 100 to 299 ms, divided by the offset in pixels, so larger offsets emit more often.
	int swingPeriod = new Long( ( 100 + Math.abs( game.random.nextInt() % 200 ) ) / GameThread.fromFixed( offset ) ).intValue();

	if( now - lastSwingTime <= swingPeriod ) { return; }

	final int arm1Offset[] = { -14, -16 };
	final int arm2Offset[] = { 14, -16 };

	// Rotates both arm offsets by an angle in steps of 1/16 of the sine table, read from the limb
	// frame index. The cosine is read a quarter table ahead, and results are divided by 100 to
	// pixels. The frame index must stay below 16.
	int t = SineTable.sine.length / 16;
	int i = leftLimb.getCurrentFrame().frameIndex;
	int sin = SineTable.sine[i * t];
	int cos = SineTable.sine[( Math.abs( ( i * t + ( SineTable.sine.length / 4 ) ) % SineTable.sine.length ) )];

	int arm1X = ( arm1Offset[0] * cos - arm1Offset[1] * sin ) / 100;
	int arm1Y = ( arm1Offset[1] * cos + arm1Offset[0] * sin ) / 100;
	
	int arm2X = ( arm2Offset[0] * cos - arm2Offset[1] * sin ) / 100;
	int arm2Y = ( arm2Offset[1] * cos + arm2Offset[0] * sin ) / 100;

	// Horizontal scatter of -5 to 4 pixels.
	int separation = GameThread.toFixed( Math.abs( game.random.nextInt() % 10 ) - 5 );
	game.dust.spawn( separation + newX + GameThread.toFixed( arm1X ), newY + GameThread.toFixed( arm1Y ) );
	
	separation = GameThread.toFixed( Math.abs( game.random.nextInt() % 10 ) - 5 );
	game.dust.spawn( separation + newX + GameThread.toFixed( arm2X ), newY + GameThread.toFixed( arm2Y ) );

	lastSwingTime = now;
}

// ------------------------------------------------------------------------------------------------

public final void crash()
{
	// Upward kick that the per-update -200 in update wears down.
	velocity = 50 * 50;
}

// ------------------------------------------------------------------------------------------------

public final void faceAnchor()
{
	// Ignored while already pulling. The direction is fixed for the whole pull by the anchor's
	// screen half.
	if( pulling ) { return; }

	pulling = true;
	int halfWidth = GameCanvas.getInstance().getWidth() >> 1;
	int anchorScreenX = GameThread.fromFixed( anchor.posX );
	int anchorRelativeToCenter = anchorScreenX - halfWidth;
	if( anchorRelativeToCenter > 0 ) direction = 1;
	else direction = -1;
}

// ------------------------------------------------------------------------------------------------

} // End of Chain class
