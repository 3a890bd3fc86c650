import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The page canvas: paints through WebBrowser.redraw and hands every key press and repeat to
 * WebBrowser.dokey, with the key code in keyr and its game action (0 for none) in key.
 */
public class WebCanvas extends Canvas {

	private WebBrowser webBrowser;

	public WebCanvas(WebBrowser wBrowser) {
		webBrowser=wBrowser;
	}

	protected void paint(Graphics g) {
		webBrowser.redraw(g);
	}

	protected void keyPressed(int keyCode) {
		webBrowser.keyr=keyCode;
		// If getGameAction throws for this key code, key becomes 0, meaning no game action.
		try {webBrowser.key=getGameAction(keyCode);}
		catch (Exception e) {webBrowser.key=0;}
		webBrowser.dokey();
	}

	protected void keyRepeated(int keyCode) {
		// A held key repeats as presses, so scrolling goes on while it is held.
		keyPressed(keyCode);
	}
}
