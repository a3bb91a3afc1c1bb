import com.nokia.mid.ui.DeviceControl;

/**
 * Canvas for MIDP 2.0 phones with the Nokia UI API: the plain canvas with backlight control.
 */
public class TBookN2Canvas extends TBookCanvas {

    /**
     * Painting, keys and full-screen mode are inherited from TBookCanvas.
     */
    public void setLight( int level ) {
        DeviceControl.setLights( 0, level );
    }

}
