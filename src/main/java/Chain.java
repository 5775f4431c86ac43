public final class Chain
{

public final Sprite body;
public final Sprite overlay;
public final Sprite shadow;
private final Sprite player;
private final int topSpeed;
public int speed			   = 0;
public int targetSpeed;
private int direction			= 1;
private boolean bumped 			= false;
private long bumpTime			= 0;
private long lastDustTime		= 0;
public int jumpVelocity			= 0;
public int rank					= 100;
private boolean blocked;
public boolean done;
public boolean onRamp;

// ------------------------------------------------------------------------------------------------

public Chain( Sprite body, Sprite shadow, Sprite overlay, Sprite player, int topSpeed )
{
	this.body = body;
	// Body, shadow and overlay are drawn centered, at world positions offset by the camera.
	this.body.centered  = true;
	this.body.cameraRelative = true;

	this.shadow = shadow;
	this.shadow.centered       = true;
	this.shadow.cameraRelative      = true;
	
	this.overlay = overlay;
	this.overlay.centered  = true;
	this.overlay.cameraRelative = true;

	this.player = player;

	this.body.setRawPosition( this.body.posX, this.body.posY );
	this.topSpeed = topSpeed;
	targetSpeed = topSpeed;
	blocked = false;
	done    = false;
}

// ------------------------------------------------------------------------------------------------

public final void update( Chain[] chains )
{
	GameThread game = GameThread.getInstance();

	int newX = body.posX;
	int newY = body.posY;
	// Positions are fixed point, and the working Y includes the speed.
	newY    += speed;

	int playerX = player.posX;

	// Following player
	if( !bumped )
	{
		// Are we moving vertically relative to the player?
		int playerY = game.player.posY;
		int yDiff = Math.abs( newY - playerY );
	
		// Steers by the player only while the player is within 120 pixels vertically and at a
		// greater Y.
		if( GameThread.fromFixed( yDiff ) < 120 
		&&  playerY > newY )
		{
			// Sideways
			int xDiff = GameThread.fromFixed( Math.abs( newX - playerX ) );
	
			// Move the chain to line up with the player
			if( xDiff < 40 )
			{
				// Subtraction binds before the shift. For example, xDiff 30 gives (30 - 40) << 5 =
				// -320, with the sign flipped by the player's side of screen center.
				int diff = xDiff - 40 << 5;
				int halfWidth = GameCanvas.getInstance().getWidth() >> 1;
				int playerScreenX = GameThread.fromFixed( playerX );
				int playerRelativeToCenter = playerScreenX - halfWidth;

				if( playerRelativeToCenter > 0 )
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

			yDiff = GameThread.fromFixed( Math.abs( newY - chain.body.posY ) );
			int xDiff = GameThread.fromFixed( Math.abs( newX - chain.body.posX ) );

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
				int newXDiff = xDiff * ( ( newX > chain.body.posX ) ? 1 : -1 );
				newX += newXDiff << 2;
			}
		}

		// Animation
		int diff = body.posX - newX;

		// Body and overlay frames step only when this update moves more than 100 fixed units. Otherwise both
		// snap back to frame 0.
		if( Math.abs( diff ) > 100 )
		{
			FrameAnimation left = body.getCurrentFrame();
			FrameAnimation right = overlay.getCurrentFrame();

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
			body.getCurrentFrame().setFrame( 0 );
			overlay.getCurrentFrame().setFrame( 0 );
		}
	}
	// Bumped aside
	else
	{
		targetSpeed = 0;
		body.getCurrentFrame().nextFrame( true );
		overlay.getCurrentFrame().nextFrame( true );

		// Sideways
		int xDiff = GameThread.fromFixed( Math.abs( newX - playerX ) );
		// Again (xDiff - 40) << 7, made positive, so the direction comes only from bump.
		newX += Math.abs( xDiff - 40 << 7 ) * direction;

		// Stand for a second once stopped, then resume following
		if( speed == targetSpeed 
		&& body.getCurrentFrame().frameIndex == 0 )
		{
			if( bumpTime == 0 )
			{
				bumpTime = System.currentTimeMillis();
			}
			else
			{	
				if( System.currentTimeMillis() - bumpTime > 1000 )
				{	
					bumped 	 = false;
					targetSpeed = topSpeed;
					bumpTime = 0;
				}
			}
		}
	}

	// Speed
	int vDiff = targetSpeed - speed;
	// Halves the gap each update. Coming from above it arrives exactly, since -1 >> 1 is -1. A
	// positive gap stops at 1, for example 8, 4, 2, 1.
	speed += vDiff >> 1;

	// Falls by 200 per update and is clamped at 0, where jumpVelocity resets. crash sets 2500.
	jumpVelocity -= 200;
	body.offsetY += jumpVelocity;
	overlay.offsetY = body.offsetY;

	if( body.offsetY < 0 )
	{
		body.offsetY = 0;
		overlay.offsetY = 0;
		jumpVelocity = 0;
	}

	int jumpHeight = GameThread.fromFixed( body.offsetY );

	// The shadow frame follows the jump height in pixels: above 40, above 20, otherwise 0.
	if( jumpHeight > 40 )
		shadow.getCurrentFrame().setFrame( 2 );
	else if( jumpHeight > 20 )
		shadow.getCurrentFrame().setFrame( 1 );
	else
		shadow.getCurrentFrame().setFrame( 0 );

	body.setRawPosition( newX, newY );
	overlay.setRawPosition( newX, newY );

	shadow.setRawPosition( newX, newY );
	
	// Particles
	final long now = System.currentTimeMillis();

	// Particles only appear while speed exceeds 500.
	if( speed <= 500 ) { return; }

	// A random 100 to 299 ms, divided by the speed in pixels, so higher speeds emit more often.
	int dustPeriod = ( 100 + Math.abs( game.random.nextInt() % 200 ) ) / GameThread.fromFixed( speed );

	if( now - lastDustTime <= dustPeriod ) { return; }

	final int leftWheel[] = { -14, -16 };
	final int rightWheel[] = { 14, -16 };

	// Rotates both wheel offsets by an angle in steps of 1/16 of the sine table, read from the body
	// frame index. The cosine is read a quarter table ahead, and results are divided by 100 to
	// pixels. The frame index must stay below 16.
	int t = SineTable.sine.length / 16;
	int i = body.getCurrentFrame().frameIndex;
	int sin = SineTable.sine[i * t];
	int cos = SineTable.sine[( Math.abs( ( i * t + ( SineTable.sine.length / 4 ) ) % SineTable.sine.length ) )];

	int leftX = ( leftWheel[0] * cos - leftWheel[1] * sin ) / 100;
	int leftY = ( leftWheel[1] * cos + leftWheel[0] * sin ) / 100;
	
	int rightX = ( rightWheel[0] * cos - rightWheel[1] * sin ) / 100;
	int rightY = ( rightWheel[1] * cos + rightWheel[0] * sin ) / 100;

	// Horizontal scatter of -5 to 4 pixels.
	int jitter = GameThread.toFixed( Math.abs( game.random.nextInt() % 10 ) - 5 );
	game.dust.spawn( jitter + newX + GameThread.toFixed( leftX ), newY + GameThread.toFixed( leftY ) );
	
	jitter = GameThread.toFixed( Math.abs( game.random.nextInt() % 10 ) - 5 );
	game.dust.spawn( jitter + newX + GameThread.toFixed( rightX ), newY + GameThread.toFixed( rightY ) );

	lastDustTime = now;
}

// ------------------------------------------------------------------------------------------------

public final void crash()
{
	// Upward kick that the per-update -200 in update wears down.
	jumpVelocity = 2500;
}

// ------------------------------------------------------------------------------------------------

public final void bump()
{
	// Ignored while already bumped. The direction is fixed for the whole bump by the player's
	// screen half.
	if( bumped ) { return; }

	bumped = true;
	int halfWidth = GameCanvas.getInstance().getWidth() >> 1;
	int playerScreenX = GameThread.fromFixed( player.posX );
	int playerRelativeToCenter = playerScreenX - halfWidth;
	if( playerRelativeToCenter > 0 ) direction = 1;
	else direction = -1;
}

// ------------------------------------------------------------------------------------------------

} // End of Chain class
