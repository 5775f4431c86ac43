import javax.microedition.lcdui.Graphics;

/**
 * A Node which holds other Nodes and draws them inside its own clip rectangle,
 * positioned relative to this container.
 */
public final class Container extends Node{

    /** The x offset (in pixels) that all children are drawn relative to. */
	public int offsetX; 

    /** The y offset (in pixels) that all children are drawn relative to. */
    public int offsetY; 

    /**
     * The clip is in absolute screen pixels. paint applies it as is, without adding this
     * container's or the parent's position.
     */
    public short clipX = 0;
    public short clipY = 0;
    public short clipWidth = 0;
    public short clipHeight = 0;
    
    /** The array of all children, preallocated to some set max. */
    public Node[] children;

    /** The current number of children in the container. */
    public int childCount = 0;

    /**
     * Constructor.
     * @param maxSize The max size of this container.
     */
    public Container(int maxSize) {
        this.children = new Node[maxSize];
        this.offsetX = 0;
        this.posX = 0;
        this.offsetY = 0;
        this.posY = 0;
        // The clip defaults to the whole canvas.
        setClip(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());  //Create default size
    }

    public final void addChild(Node n) {
        // There is no bounds check, so adding past maxSize throws ArrayIndexOutOfBoundsException.
        children[childCount++] = n;
    }

    public final void paint(Graphics g, Node parent) {

        //Remember old clip
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        //Set new clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // posX and posY are shifted by the parent's draw position only while the children paint,
        // so a child calling this.getDrawX() sees the accumulated position. They are restored
        // afterwards so the stored position does not drift every frame.
        int oldPosX = posX;
        int oldPosY = posY;

        // Temporarily offset by the parent's draw position, converted to fixed coordinates
        if (parent != null) {
            posX += GameThread.toFixed(parent.getDrawX());
            posY += GameThread.toFixed(parent.getDrawY());
        }
        
        
        
        int textColors;
        
        for (int i = 0; i< childCount; i++) {
            if(children[i].visible)
            {
            	// A textColors of -1 means no text colors are set before the child paints.
            	if((textColors = children[i].textColors) != -1)
                    GameThread.getInstance().setTextColors(children[i], textColors);
                children[i].paint(g, this);
            }
                
        }

        //Undo changes we made to x and y
        posX = oldPosX;
        posY = oldPosY;

        //Restore clip from before
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public final int getDrawX() {
       // Unlike Node.getDrawX, this ignores cameraRelative and adds offsetX, which shifts every child.
       return getX() + offsetX;
    }

    public final int getDrawY() {
        return getY() + offsetY;
    }

    public final void setClip(int x, int y, int w, int h) {
        // The casts to short wrap any value above 32767.
        this.clipX = (short)x;
        this.clipY = (short)y;
        this.clipWidth = (short)w;
        this.clipHeight = (short)h;
    }

    public final void clearChildren() {
        // References are nulled so the removed children can be collected; the array keeps its
        // size.
        for(int i = 0; i < childCount; i++)
            children[i] = null;
        childCount = 0;
    }
}
