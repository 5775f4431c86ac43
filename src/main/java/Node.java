import javax.microedition.lcdui.Graphics;

public class Node {

	/** Position stored in fixed coordinates **/
	public int posX = 0;
	public int posY = 0;
	
	/** Whether or not this node is visible. Typically used for Container children. */
	public boolean visible = true;
	
	public boolean mirrored = false;
	
	/**
	 * A value of -1 means Container.paint skips the text color setup for this node.
	 */
	public int frame = -1;
    /**
     * Method called to render this Node's contents.
     * @param graphics The graphics object to render with.
     * @param parent The parent of this Node.
     */
    public void paint(Graphics graphics, Node parent) {}
    
    public final void setPosition(int x, int y){
    	posX = GameThread.toFixed(x);
    	posY = GameThread.toFixed(y);
    }
    
    
	/**
	 * Takes values already in fixed coordinates, unlike setPosition, which converts from pixels.
	 */
	public final void setRawPosition(int x, int y){
    	posX = x;
    	posY = y;
    }
    
    public final void setX(int x) {
    	posX = GameThread.toFixed(x);
    }
    
    public final void setY(int y) {
    	posY = GameThread.toFixed(y);
    }
	
    public final int getX() {
    	return GameThread.fromFixed(posX);
    }
    
    public final int getY() {
    	return GameThread.fromFixed(posY);
    }
    
    
    /** Returns the position to ultimately draw this Node's contents. Mirrored nodes are drawn
     * relative to the camera.
     */
    public int getDrawX() {
    	if(mirrored)
    		return GameThread.fromFixed(posX - GameThread.getInstance().cameraX);
    	return GameThread.fromFixed(posX);
    }

    public int getDrawY() {
    	if(mirrored)
    		return GameThread.fromFixed(posY - GameThread.getInstance().cameraY);
        return GameThread.fromFixed(posY);
    }
}
