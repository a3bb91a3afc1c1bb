/*
 * Runs the reader as a MIDP 1.0 phone and expects the plain canvas, with a Menu command that opens
 * the 12-entry menu. Each test ends by waiting for the page, so their run order does not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A MIDP 1.0 phone without the Nokia UI API: the plain canvas with a "Menu" command.
 */
public class Midp1Test {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start( "MIDP-1.0", Phone.home( "midp1" ) );
    }

    @Test
    public void menuCommandOpensMenu() throws Exception {
        assertEquals( "TBookCanvas", Phone.current().getClass().getName() );
        Phone.command( "Menu" );
        assertEquals( 12, ( ( List ) Phone.current() ).size() );
        Phone.command( "Cancel" );
        Phone.waitPage();
    }

    @Test
    public void noGoToWithoutBookmarks() throws Exception {
        // The record store folder is fresh, so the bookmark list offers no GoTo.
        Phone.key( '6' );
        assertFalse( Phone.hasCommand( "GoTo" ) );
        Phone.command( "Cancel" );
        Phone.waitPage();
    }

}
