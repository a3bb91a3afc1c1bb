import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for phones without the Nokia UI API: hands painting and keys to the MIDlet.
 */
public class TBookCanvas extends Canvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setMidlet( TBookMIDlet midlet ) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    // no backlight control without the Nokia UI API
    public void setLight( int level ) {
    }

    public void setScreenMode( boolean fullScreen ) {
        setFullScreenMode( fullScreen );
    }

    protected void paint( Graphics g ) {
        // setMidlet must run before the first paint or key, as midlet is used unchecked.
        midlet.paint( g );
    }

    protected void keyPressed( int keyCode ) {
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code with no key; the action
            // then stays 0 and the key still reaches the MIDlet.
            gameAction = getGameAction( keyCode );
        } catch ( Exception ex ) {
        }
        midlet.keyPressed( keyCode, gameAction );
    }

}
