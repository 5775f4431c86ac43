import javax.microedition.lcdui.Graphics;

public final class RectShape extends Node{

    public int width;
    public int height;
    public int color;
    public boolean outline = false;

	public boolean rounded;
	public boolean filled = true;

    /**
     * Construct a new RectShape.
     * @param x The x position of the rectangle
     * @param y The y position of the rectangle
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     * @param color The color of the rectangle.
     * @param outline Whether an outline is drawn around the rectangle
     * @param rounded Whether the rectangle has rounded corners
     */
    public RectShape(int x, int y, int width, int height, int color, boolean outline, boolean rounded) {
       // x and y are pixels; setPosition stores them in fixed coordinates.
       this.setPosition(x, y);
        this.width = width;
        this.height = height;
        this.color = color;
        this.outline = outline;
        this.rounded = rounded;
    }

    /**
     * Draws at the parent's draw position plus this node's own pixel position. getX ignores
     * cameraRelative, so the rectangle follows the camera only through its parent.
     */
    public final void paint(Graphics g, Node parent) {


    	int scrollXDelta = 0;
    	int scrollYDelta = 0;
    	if(parent != null)
    	{
    		scrollXDelta = parent.getDrawX();
    		scrollYDelta = parent.getDrawY();
		}

     	
		g.setColor(color);


		// Corner arcs are 20 by 20 pixels. With neither filled nor outline set, nothing is drawn.
		if (rounded) {
			if(filled)
				g.fillRoundRect(scrollXDelta + getX(), scrollYDelta + getY(), width,
					height, 20, 20); // filled in rectangle
			
			if(outline)
			{
				// Over a fill the outline is black; otherwise it uses the rectangle's own color.
				if(filled)
					g.setColor(0x00000000);
				else
					g.setColor(color);
				
				g.drawRoundRect(scrollXDelta + getX(), scrollYDelta + getY(), width,
						height, 20, 20); // draws the frame around the above rectangle
			}
		
		} else {
			if(filled)
				g.fillRect(scrollXDelta + getX(), scrollYDelta + getY(), width, height);
			
			if(outline)
			{
				if(filled)
					g.setColor(0x00000000);
				else
					g.setColor(color);
				g.drawRect(scrollXDelta + getX(), scrollYDelta + getY(), width, height);
			}
			
		}

    }

}
