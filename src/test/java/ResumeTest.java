/*
 * Moves the place, changes the display settings and exits through the menu. It then starts again
 * on the same record store folder and checks that the place, the settings and the opening count
 * came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Exit keeps the place and the settings in the record store for the next start.
 */
public class ResumeTest {

    @Test
    public void exitKeepsPlaceAndSettings() throws Exception {
        File home = Phone.home( "resume" );
        Phone.start( "MIDP-2.0", home );
        Phone.pageKey( '#' );
        Phone.pageKey( '#' );
        Phone.key( '2' );
        Phone.choose( 0, 0, true );
        Phone.choose( 1, 0, false );
        Phone.type( 0, "0" );
        Phone.gauge( 2, 0 );
        Phone.command( "Apply" );
        Phone.waitPage();
        int place = Phone.position();
        // Entry 11, the menu's last, exits; the place and settings must be stored by then.
        Phone.menu( 11 );
        // The same folder is passed, so the second start reads the record store the first one
        // wrote.
        Phone.start( "MIDP-2.0", home );
        assertEquals( place, Phone.position() );
        assertFalse( ( ( Boolean ) Phone.field( "wordWrap" ) ).booleanValue() );
        assertTrue( ( ( Boolean ) Phone.field( "rotate" ) ).booleanValue() );
        assertEquals( 0, ( ( Integer ) Phone.field( "fontType" ) ).intValue() );
        assertEquals( 0xffff00, Phone.screen().getRGB( 0, 110 ) & 0xffffff );
        Phone.key( '0' );
        assertTrue( Phone.text().contains( "Book was opened: 2 time(s)" ) );
    }

}
