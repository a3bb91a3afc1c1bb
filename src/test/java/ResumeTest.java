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
        Phone.choose( 1, 0, false );
        Phone.gauge( 2, 0 );
        Phone.command( "Apply" );
        Phone.waitPage();
        int place = Phone.position();
        Phone.menu( 11 );
        Phone.start( "MIDP-2.0", home );
        assertEquals( place, Phone.position() );
        assertFalse( ( ( Boolean ) Phone.field( "wordWrap" ) ).booleanValue() );
        assertEquals( 0xffff00, Phone.screen().getRGB( 0, 110 ) & 0xffffff );
        Phone.key( '0' );
        assertTrue( Phone.text().contains( "Book was opened: 2 time(s)" ) );
    }

}
