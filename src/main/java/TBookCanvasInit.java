import javax.microedition.lcdui.Canvas;

/**
 * What TBookMIDlet calls on its canvas, whichever kind the phone has.
 */
public interface TBookCanvasInit {

    public void setMidletA( TBookMIDlet midlet );

    public Canvas getCanvasA();

    // backlight level 0-100, Nokia phones only
    public void setLightA( int level );

    // full screen mode, called on MIDP 2.0 only
    public void setScreenModeA( boolean fullScreen );

}
