/*
 * Runs the reader as Nokia phones, expecting the canvas class that fits each profile, and reads
 * the backlight level back from the lines DeviceControl prints. Name order runs the MIDP 2.0 test
 * first. The MIDP 1.0 test then starts on the same record store folder and expects the level the
 * first test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Nokia phones (the Nokia UI API stand-ins on the class path): the canvas of each profile and
 * the backlight, read from the lines the DeviceControl stand-in prints.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class NokiaTest {

    /**
     * Holds everything printed to System.out from watchConsole on, including every DeviceControl
     * line.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static File home;

    @BeforeClass
    public static void watchConsole() {
        System.setOut( new PrintStream( console, true ) );
        home = Phone.home( "nokia" );
    }

    private static int level() throws Exception {
        // Gives the MIDlet time to set the light before the console is read.
        Thread.sleep( 500 );
        String text = console.toString();
        // Takes the latest printed level. 14 is the length of "setLights( 0, ", so in
        // "DeviceControl.setLights( 0, 40 )" the text from at up to the next space is 40.
        // DeviceControl prints only changes, so an unchanged level leaves the last line standing.
        int at = text.lastIndexOf( "setLights( 0, " ) + 14;
        return Integer.parseInt( text.substring( at, text.indexOf( ' ', at ) ) );
    }

    private static void backlight( int mode, int brightness ) throws Exception {
        Phone.key( '3' );
        Phone.choose( 0, mode, true );
        Phone.gauge( 0, brightness );
        Phone.command( "Apply" );
        Phone.waitPage();
    }

    @Test
    public void firstMidp2CanvasFollowsEachBacklightMode() throws Exception {
        Phone.start( "MIDP-2.0", home );
        assertEquals( "TBookN2Canvas", Phone.current().getClass().getName() );
        assertEquals( 100, level() );
        Phone.key( '3' );
        // The first form item is the mode choice, with its entries joined by '|', so modes 0, 1
        // and 2 given to backlight are off, on and 10 sec.
        assertEquals( "Always off|Always on|10 sec|20 sec|30 sec|40 sec|", Phone.text().split( "\n" )[0] );
        Phone.command( "Cancel" );
        Phone.waitPage();
        backlight( 0, 40 );
        assertEquals( 0, level() );
        backlight( 2, 40 );
        assertEquals( 40, level() );
        // After the 10 s timeout the light is off, and the next key brings back the chosen level.
        Thread.sleep( 10500 );
        assertEquals( 0, level() );
        Phone.pageKey( '#' );
        assertEquals( 40, level() );
        // with autoscroll on the light stays
        Phone.key( '1' );
        Phone.choose( 0, 0, true );
        Phone.command( "Apply" );
        Phone.waitPage();
        Thread.sleep( 11000 );
        assertEquals( 40, level() );
        Phone.pageKey( '*' );
        backlight( 1, 60 );
        assertEquals( 60, level() );
        Phone.menu( 11 );
    }

    @Test
    public void thenMidp1CanvasKeepsTheBacklightAcrossARestart() throws Exception {
        Phone.start( "MIDP-1.0", home );
        assertEquals( "TBookN1Canvas", Phone.current().getClass().getName() );
        assertEquals( 60, level() );
        // no Menu command: the soft key opens the menu
        Phone.key( -6 );
        assertTrue( Phone.current() instanceof List );
        Phone.command( "Cancel" );
        Phone.waitPage();
        backlight( 0, 60 );
        assertEquals( 0, level() );
    }

}
