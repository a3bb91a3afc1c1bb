import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for phones without the Nokia UI API: hands painting and keys to the MIDlet.
 */
public class TBookCanvas extends Canvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setMidletA( TBookMIDlet midlet ) {
        this.midlet = midlet;
    }

    public Canvas getCanvasA() {
        return this;
    }

    // no backlight control without the Nokia UI API
    public void setLightA( int level ) {
    }

    public void setScreenModeA( boolean fullScreen ) {
        setFullScreenMode( fullScreen );
    }

    protected void paint( Graphics g ) {
        midlet.paint( g );
    }

    protected void keyPressed( int keyCode ) {
        int gameAction = 0;
        try {
            gameAction = getGameAction( keyCode );
        } catch ( Exception ex ) {
        }
        midlet.keyPressed( keyCode, gameAction );
    }

}
