import javax.microedition.lcdui.Graphics;

public class Node {

	/** Position stored in fixed coordinates **/
	public int posX = 0;
	public int posY = 0;
	
	/** Whether or not this node is visible. Typically used for Container children. */
	public boolean visible = true;
	
	public boolean cameraRelative = false;
	
	/**
	 * The colors Container.paint gives this node's texts (see GameThread.setTextColors). A value
	 * of -1 means Container.paint skips the text color setup for this node.
	 */
	public int textColors = -1;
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
    
    
    /** Returns the position to ultimately draw this Node's contents. Camera-relative nodes are drawn
     * at their position minus the camera's.
     */
    public int getDrawX() {
    	if(cameraRelative)
    		return GameThread.fromFixed(posX - GameThread.getInstance().cameraX);
    	return GameThread.fromFixed(posX);
    }

    public int getDrawY() {
    	if(cameraRelative)
    		return GameThread.fromFixed(posY - GameThread.getInstance().cameraY);
        return GameThread.fromFixed(posY);
    }
}
