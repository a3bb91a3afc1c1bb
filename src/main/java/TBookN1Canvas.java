import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

/**
 * Canvas for MIDP 1.0 phones with the Nokia UI API: full screen from the start, with backlight control.
 */
public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setMidlet( TBookMIDlet midlet ) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    public void setLight( int level ) {
        // Always light number 0, with the level passed on unchanged, as TBookN2Canvas does.
        DeviceControl.setLights( 0, level );
    }

    // a FullCanvas is always full screen
    public void setScreenMode( boolean fullScreen ) {
    }

    protected void paint( Graphics g ) {
        midlet.paint( g );
    }

    protected void keyPressed( int keyCode ) {
        int gameAction = 0;
        try {
            // A key code with no game action may throw here; the action then stays 0 and the key
            // code still goes to the MIDlet.
            gameAction = getGameAction( keyCode );
        } catch ( Exception ex ) {
        }
        midlet.keyPressed( keyCode, gameAction );
    }

}
