import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * The test's hand on the phone: starts the suite in MicroEmulator's Headless host,
 * presses keys and commands, and reads what the screen shows.
 */
public class Phone {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;

    /**
     * Starts TBookMIDlet as a phone of the given profile, with its record store kept in
     * the given folder, and waits for the first page.
     */
    public static void start( String profile, File home ) throws Exception {
        // The file record store lives under user.home, so each folder keeps its own store and a
        // second start with the same folder resumes it.
        System.setProperty( "user.home", home.getAbsolutePath() );
        // Set before the suite starts; the canvas class the tests expect depends on it.
        MIDletSystemProperties.setProperty( "microedition.profiles", profile );
        // "--rms file" keeps records on disk, which ResumeTest and NokiaTest need across starts.
        Headless.main( new String[] { "--rms", "file", "TBookMIDlet" } );
        waitPage();
    }

    /** An empty folder for a test's record store. */
    public static File home( String name ) {
        File home = new File( "target/home-" + name );
        // Deleted on every call, so a test always begins with an empty record store.
        delete( home );
        return home;
    }

    private static void delete( File file ) {
        // listFiles gives null for a plain file or a missing folder, which ends the recursion.
        File[] files = file.listFiles();
        for ( int i = 0; files != null && i < files.length; i++ ) {
            delete( files[i] );
        }
        file.delete();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getMIDletAccess().midlet;
    }

    public static Object field( String name ) throws Exception {
        // getDeclaredField finds only fields declared in the MIDlet's own class, not inherited
        // ones.
        Field field = midlet().getClass().getDeclaredField( name );
        field.setAccessible( true );
        return field.get( midlet() );
    }

    public static int position() throws Exception {
        return ( ( Integer ) field( "position" ) ).intValue();
    }

    public static int advance() throws Exception {
        return ( ( Integer ) field( "advance" ) ).intValue();
    }

    /** Presses a key on the page and waits until the page is shown again. */
    public static void pageKey( int keyCode ) throws Exception {
        key( keyCode );
        waitPage();
    }

    public static void key( int keyCode ) throws Exception {
        display().keyPressed( keyCode );
        // Digits are passed as chars: '6' is 54, MIDP's KEY_NUM6. The pause lets the MIDlet react
        // before the next step.
        Thread.sleep( 300 );
    }

    /** Waits until the canvas shows a page and takes keys. */
    public static void waitPage() throws Exception {
        // Up to 200 tries of 100 ms, about 20 s, before failing.
        for ( int i = 0; i < 200; i++ ) {
            // A TBook canvas being current is not enough; the MIDlet's ready field must also be
            // true.
            if ( current() != null && current().getClass().getName().startsWith( "TBook" )
                    && Boolean.TRUE.equals( field( "ready" ) ) ) {
                // Extra settling time before the caller reads the screen.
                Thread.sleep( 300 );
                return;
            }
            Thread.sleep( 100 );
        }
        throw new AssertionError( "no page shown, screen is " + current() );
    }

    /** Presses the command of the current screen that has the given label. */
    public static void command( String label ) throws Exception {
        // the menu takes no command in its first 0.4 s
        if ( current() instanceof List ) {
            Thread.sleep( 500 );
        }
        // Commands are matched by label; the first match is pressed.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for ( int i = 0; i < commands.size(); i++ ) {
            Command command = ( ( CommandUI ) commands.elementAt( i ) ).getCommand();
            if ( command.getLabel().equals( label ) ) {
                display().commandAction( command, current() );
                Thread.sleep( 100 );
                return;
            }
        }
        throw new AssertionError( "no command " + label + " on " + title() );
    }

    public static boolean hasCommand( String label ) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for ( int i = 0; i < commands.size(); i++ ) {
            if ( ( ( CommandUI ) commands.elementAt( i ) ).getCommand().getLabel().equals( label ) ) {
                return true;
            }
        }
        return false;
    }

    /** Opens the main menu with Fire and selects its entry. */
    public static void menu( int entry ) throws Exception {
        key( FIRE );
        ( ( Choice ) current() ).setSelectedIndex( entry, true );
        command( "Select" );
    }

    public static String title() {
        return current().getTitle();
    }

    /** The text of the current form: labels, texts and choices, one item a line. */
    public static String text() {
        Form form = ( Form ) current();
        StringBuffer text = new StringBuffer();
        for ( int i = 0; i < form.size(); i++ ) {
            Item item = form.get( i );
            if ( item instanceof StringItem ) {
                // Label and text join with no separator; a null label is appended as "null".
                text.append( item.getLabel() ).append( ( ( StringItem ) item ).getText() );
            } else if ( item instanceof TextField ) {
                text.append( item.getLabel() ).append( ": " ).append( ( ( TextField ) item ).getString() );
            } else if ( item instanceof Choice ) {
                Choice choice = ( Choice ) item;
                for ( int j = 0; j < choice.size(); j++ ) {
                    // Each entry ends with '|', e.g. "Always off|Always on|" for two.
                    text.append( choice.getString( j ) ).append( '|' );
                }
            }
            text.append( '\n' );
        }
        return text.toString();
    }

    /** The current form's n-th item of the given kind. */
    private static Object item( Class kind, int n ) {
        Form form = ( Form ) current();
        for ( int i = 0; i < form.size(); i++ ) {
            // n counts down only on items of the kind, so n = 1 is the second such item, whatever
            // lies between.
            if ( kind.isInstance( form.get( i ) ) && n-- == 0 ) {
                return form.get( i );
            }
        }
        throw new AssertionError( "no such item on " + title() );
    }

    /** Sets the text of the form's n-th text field. */
    public static void type( int n, String value ) {
        ( ( TextField ) item( TextField.class, n ) ).setString( value );
    }

    /** Selects or clears entry j of the form's n-th choice group. */
    public static void choose( int n, int j, boolean selected ) {
        ( ( Choice ) item( Choice.class, n ) ).setSelectedIndex( j, selected );
    }

    /** Sets the value of the form's n-th gauge. */
    public static void gauge( int n, int value ) {
        ( ( Gauge ) item( Gauge.class, n ) ).setValue( value );
    }

    /** What the phone's screen shows now. */
    public static BufferedImage screen() {
        J2SEMutableImage image = ( J2SEMutableImage ) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage shown = ( BufferedImage ) image.getImage();
        // A copy, so later painting does not change the image a test compares.
        BufferedImage copy = new BufferedImage( shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB );
        copy.getGraphics().drawImage( shown, 0, 0, null );
        return copy;
    }

}
