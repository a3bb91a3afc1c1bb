import javax.microedition.lcdui.Canvas;

/**
 * What TBookMIDlet calls on its canvas, whichever kind the phone has.
 */
public interface TBookCanvasInit {

    public void setMidlet( TBookMIDlet midlet );

    /**
     * Returns the canvas itself, so the MIDlet shows it without knowing which class it is.
     */
    public Canvas getCanvas();

    // backlight level 0-100, Nokia phones only
    public void setLight( int level );

    // full screen mode, called on MIDP 2.0 only
    public void setScreenMode( boolean fullScreen );

}
