import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class App extends MIDlet {	
	public final void startApp() throws MIDletStateChangeException {
		// On a resume after pauseApp the game is still running.
		if (GameThread.getInstance() != null) {
			return;
		}

		// The instance has to exist before the midlet is set and the thread is started, since
		// destroyApp also polls it.
		GameThread.createInstance();
		GameThread.getInstance().midlet = this;
		
		try {
			// Invokes GameThread.run()
			GameThread.getInstance().start();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Exit once the game quits, waiting on a thread of its own so that startApp returns to
		// the phone.
		new Thread() {
			public void run() {
				try {
					destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public final void pauseApp() {}

	/**
	 * Polls every 100 ms until GameThread sets quit. Only then are resources freed and the MIDlet
	 * reported destroyed.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {		
		// Wait until GameThread signals that is safe to quit
		while (!GameThread.getInstance().quit) {
			// Let other threads run while waiting
			Thread.yield();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {}
		}
		
		// Free game resources
		GameThread.destroyInstance();

		notifyDestroyed();
	}
}
