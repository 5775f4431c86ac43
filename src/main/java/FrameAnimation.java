import javax.microedition.lcdui.Image;

/**
 * Time-driven image sequence. After setFrameOrder, frameIndex indexes frameOrder, whose entries in
 * turn index frames.
 */
public final class FrameAnimation {

	/**
	 * The stored images. Preload all your image frames into here.
	 */
	public Image[] frames;

	/**
	 * The current frame.
	 */
	public int frameIndex = 0;

	/**
	 * The target frame duration (minimum), in milliseconds.
	 */
	public long frameDuration = 100;
	
	
	public long lastFrameTime = 0;
	
	
	private boolean running = false;

	
	private final boolean repeatAtEnd;

	
	public boolean finished = false;


	public int offsetX = 0;
	public int offsetY = 0;
	
	

	
	private boolean customOrder = false;


	private int[] frameOrder;
	
	
    public FrameAnimation( String baseName, int frameCount, boolean loop) {

        //Preallocate arrays
    	frames = new Image[frameCount];

        //Load images based on "<basename><index>.png"
        for (int i = 0; i < frameCount; i++) {
                // For example, baseName "fish" with frameCount 3 loads fish0.png, fish1.png and
                // fish2.png.
                frames[i] = GameCanvas.getInstance().loadImage( baseName + i + ".png");
        }

        repeatAtEnd = loop;
    }


    /**
     * The frames and frameOrder arrays are shared by reference. Only the playback state is
     * independent.
     */
    public FrameAnimation(FrameAnimation fa) {
    	
        //Share the frames and copy the state of the other animation
        frames = fa.frames;
        frameDuration = fa.frameDuration;
        repeatAtEnd = fa.repeatAtEnd;
        
        
        customOrder = fa.customOrder;
        frameOrder = fa.frameOrder;
        
        frameIndex = fa.frameIndex;
        lastFrameTime = fa.lastFrameTime;
        running = fa.running;
        finished = fa.finished;

        offsetX = fa.offsetX;
    	offsetY = fa.offsetY;
    	
    }
    
    
    /**
     * Manually set the animation frame.
     */
    public final void setFrame( int frame) {
        // After setFrameOrder, frameIndex indexes frameOrder, so it wraps at that length.
        int length = customOrder ? frameOrder.length: frames.length;
        if(frame < 0) {
            // Java's % keeps the sign of the dividend, so a negative result is wrapped again. With
            // 4 frames, both -1 and -5 give (4 + -1) % 4 = 3. Zero frames throws
            // ArithmeticException.
            frameIndex = (length + (frame % length)) % length;
        } else {
            frameIndex = frame % length;
        }
    }

    /**
     * Start an animation sequence or resume a paused one, based on current frame if any
     */
    public final void start() {
        if(!running) {
            // Zero makes the next timed step fire at once, since the current time minus 0 exceeds
            // any duration.
            lastFrameTime = 0;
            running = true;
        }
    }

    public final void stop(boolean reset) {
        running = false;
        if(reset) {
            frameIndex = 0;
            finished = false;
        }
    }


    public final void nextFrame( boolean force) {
    	
    	long currentTime = System.currentTimeMillis();
     
        //Set new frame if the frame duration has passed or "forcing" it (to skip a frame)
        if (force || currentTime - lastFrameTime > frameDuration) {
            // finished is true only right after a step that wrapped or hit the end. Without
            // looping, every further step at the last frame sets it true again.
            finished = false;
                        
            int length = customOrder ? frameOrder.length: frames.length;

            frameIndex ++;
            if( frameIndex >= length) {
            	finished = true;
            	if(repeatAtEnd)
            		frameIndex = 0;
            	else
            		frameIndex = length - 1;
            }

            
            //Only update the last frame time if it wasn't forced
            if  (!force)
            	lastFrameTime = currentTime;

        }
    }

    
    
    /**
     * Advance to the previous frame. Simulates calling animation of the same frames, but in reverse order.
     */
    public final void previousFrame( boolean force) {

    	long currentTime = System.currentTimeMillis();
    	
        // Set new frame if the frame duration has passed or "forcing" it (to skip a frame)
        if (force || currentTime - lastFrameTime > frameDuration) {
            
            finished = false;

            //jump to previous frame in index order (backwards)
            frameIndex--;
            if( frameIndex < 0) {
            	 finished = true;
            	 if(repeatAtEnd)
            		 frameIndex = (customOrder ? frameOrder.length: frames.length) - 1;
                else
                {
                	frameIndex = 0;
                }
            }

            // Only update the last frame time if it wasn't forced
            if(!force)
            	lastFrameTime = currentTime;
            
        }

    }
    

    /**
     * Update this animation
     */
    public final void update(){

    	if (running) {
	    	long currentTime = System.currentTimeMillis();
	    	if (currentTime - lastFrameTime > frameDuration) {
	        	//A forced nextFrame does not touch lastFrameTime, so set it here
	    	lastFrameTime = currentTime;
	            nextFrame(true);
	        	
	    	}
		}
 
    }

    public final Image currentFrame() {
    	int index = 0;
    	if(customOrder)
    		index = frameOrder[frameIndex];
    	else
    		index = frameIndex;
        return frames[index];
    }
    
    public final void setFrameOrder(int[] frameOrder) {
		// frameIndex is kept as is, so it must already be below frameOrder.length.
		this.customOrder = true;
    	this.frameOrder = frameOrder;
	}
	

}
