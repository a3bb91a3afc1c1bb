/*
 * Drives the reader through one shared session on a MIDP 2.0 phone, comparing its position with
 * offsets into the sample book's text and reading pixels off the 176 by 220 screen. The steps run
 * in name order, and each builds on the place, bookmarks and settings the earlier ones left. A new
 * step must therefore keep that order and end back on the page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the reader does on a MIDP 2.0 phone without the Nokia UI API, one test for each,
 * in the order a reader would use them on the sample book.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ReaderTest {

    /**
     * The whole book as one string, so its character offsets can be compared with the MIDlet's
     * position and advance fields.
     */
    private static String book;

    @BeforeClass
    public static void start() throws Exception {
        book = readBook();
        Phone.start( "MIDP-2.0", Phone.home( "reader" ) );
    }

    private static String readBook() throws Exception {
        StringBuffer text = new StringBuffer();
        // Reads /book0.dat, /book1.dat and so on as two-byte chars up to each one's EOF, and
        // returns the joined text at the first resource that is missing.
        for ( int block = 0; ; block++ ) {
            InputStream in = ReaderTest.class.getResourceAsStream( "/book" + block + ".dat" );
            if ( in == null ) {
                return text.toString();
            }
            DataInputStream data = new DataInputStream( in );
            try {
                while ( true ) {
                    text.append( data.readChar() );
                }
            } catch ( EOFException ex ) {
            }
        }
    }

    /**
     * Counts pure black pixels from fromX and fromY inclusive to toX and toY exclusive. The mask
     * drops the alpha byte that getRGB returns.
     */
    private static int inkInRows( BufferedImage screen, int fromX, int toX, int fromY, int toY ) {
        int ink = 0;
        for ( int y = fromY; y < toY; y++ ) {
            for ( int x = fromX; x < toX; x++ ) {
                if ( ( screen.getRGB( x, y ) & 0xffffff ) == 0 ) {
                    ink++;
                }
            }
        }
        return ink;
    }

    @Test
    public void step01StartShowsFirstPageOnWholeScreen() throws Exception {
        assertEquals( "TBookCanvas", Phone.current().getClass().getName() );
        assertEquals( 0, Phone.position() );
        BufferedImage screen = Phone.screen();
        assertEquals( 220, screen.getHeight() );
        // text from the top line on, the progress bar down the whole right edge
        assertTrue( inkInRows( screen, 0, 170, 0, 12 ) > 20 );
        assertEquals( 0xff0000, screen.getRGB( 175, 219 ) & 0xffffff );
    }

    @Test
    public void step02PagesJoinAndFirstPageStaysFirst() throws Exception {
        Phone.pageKey( '*' );
        assertEquals( 0, Phone.position() );
        // advance is the number of characters on the shown page, so the next page must start at
        // position plus advance: from 0 with advance 300, '#' lands on 300.
        int end = Phone.advance();
        Phone.pageKey( '#' );
        assertEquals( end, Phone.position() );
        end += Phone.advance();
        Phone.pageKey( Phone.DOWN );
        assertEquals( end, Phone.position() );
        Phone.pageKey( Phone.UP );
        // Going back must give the page that ends exactly where the current one starts, so pages
        // join with no gap or overlap.
        assertEquals( end, Phone.position() + Phone.advance() );
    }

    @Test
    public void step03MenuOpensAndCancels() throws Exception {
        int place = Phone.position();
        Phone.key( Phone.FIRE );
        assertEquals( 12, ( ( List ) Phone.current() ).size() );
        Phone.command( "Cancel" );
        Phone.waitPage();
        assertEquals( place, Phone.position() );
    }

    @Test
    public void step04SaveBookmarkByKeyAndMenu() throws Exception {
        Phone.key( '5' );
        assertTrue( Phone.text().contains( "BookMark saved" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
        Phone.pageKey( '#' );
        Phone.menu( 0 );
        assertTrue( Phone.text().contains( "BookMark saved" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
        // The newest bookmark sits at index 0, at the current place, and is named after the text
        // found there.
        int[] places = ( int[] ) Phone.field( "bookmarkPos" );
        assertEquals( Phone.position(), places[0] );
        String[] names = ( String[] ) Phone.field( "bookmarkNames" );
        // Both sides are trimmed, so leading or trailing spaces in either do not break the prefix
        // check.
        assertTrue( names[0].trim().startsWith( book.substring( places[0], places[0] + 10 ).trim() ) );
    }

    @Test
    public void step05LoadBookmarkGoesThere() throws Exception {
        int[] places = ( int[] ) Phone.field( "bookmarkPos" );
        Phone.pageKey( '#' );
        Phone.key( '6' );
        // The list opens with the newest bookmark as a whole percent: a bookmark at 1200 in a
        // 50000-char book gives 1200 * 100 / 50000 = 2, shown as "2%, ".
        assertTrue( Phone.text().startsWith( ( places[0] * 100 / book.length() ) + "%, " ) );
        // Entry 1 is the older bookmark, the one saved with key 5.
        Phone.choose( 0, 1, true );
        Phone.command( "GoTo" );
        Phone.waitPage();
        assertEquals( places[1], Phone.position() );
    }

    @Test
    public void step06NavigatorPercentEndAndBlank() throws Exception {
        navigate( "50" );
        // 50% lands on exactly half the length, rounded down by integer division.
        assertEquals( book.length() / 2, Phone.position() );
        navigate( "100" );
        // 100% shows the last page, which ends one character short of the length.
        assertEquals( book.length() - 1, Phone.position() + Phone.advance() );
        navigate( "" );
        assertEquals( 0, Phone.position() );
    }

    private void navigate( String percent ) throws Exception {
        Phone.key( '4' );
        Phone.type( 0, percent );
        Phone.command( "GoTo" );
        Phone.waitPage();
    }

    @Test
    public void step07FindTextBlankAndCancelled() throws Exception {
        // Without match case, the upper-case query finds the book's mixed-case line.
        find( "END of PARAGRAPH 40", false );
        Phone.waitPage();
        assertEquals( book.indexOf( "End of paragraph 40" ), Phone.position() );
        find( "END of PARAGRAPH 40", true );
        assertEquals( "Not Found", waitSearch() );
        Phone.command( "Ok" );
        Phone.waitPage();
        find( " ", false );
        assertEquals( "Not Found", waitSearch() );
        Phone.command( "Ok" );
        Phone.waitPage();
        // Cancel is pressed right after Apply, while this search is still running, and the title
        // must read Cancelled; step 8 searches again after it.
        find( "paragraph", false );
        Phone.command( "Cancel" );
        assertEquals( "Cancelled", waitSearch() );
        Phone.command( "Ok" );
        Phone.waitPage();
    }

    private void find( String text, boolean matchCase ) throws Exception {
        Phone.key( '8' );
        Phone.type( 0, text );
        // Entry 0 of the search options is always set; entry 1 follows matchCase.
        Phone.choose( 0, 0, true );
        Phone.choose( 0, 1, matchCase );
        Phone.command( "Apply" );
    }

    private String waitSearch() throws Exception {
        // Polls for the result screen's Ok for at most 5 s, 50 times 100 ms. The title is returned
        // either way, so a timeout shows up as a wrong title.
        for ( int i = 0; i < 50 && !Phone.hasCommand( "Ok" ); i++ ) {
            Thread.sleep( 100 );
        }
        return Phone.title();
    }

    @Test
    public void step08SearchAgainFindsNextMatchAfterACancel() throws Exception {
        int place = Phone.position();
        Phone.pageKey( '9' );
        // Key 9 repeats the cancelled "paragraph" search from one past the current place, matching
        // without case.
        assertEquals( book.toLowerCase().indexOf( "paragraph", place + 1 ), Phone.position() );
        // no further match: Ok shows the same page again
        find( "[64]", false );
        Phone.waitPage();
        int[] page = Phone.screen().getRGB( 0, 0, 176, 220, null, 0, 176 );
        Phone.key( '9' );
        assertEquals( "Not Found", waitSearch() );
        Phone.command( "Ok" );
        Phone.waitPage();
        // A failed search must leave the page drawn pixel for pixel as it was.
        assertArrayEquals( page, Phone.screen().getRGB( 0, 0, 176, 220, null, 0, 176 ) );
    }

    @Test
    public void step09DisplayOptionsRedrawPage() throws Exception {
        Phone.key( '2' );
        // Clears the first entry of the second choice group, which the wordWrap check below shows
        // is word wrap, and sets both gauges to 0.
        Phone.choose( 1, 0, false );
        Phone.gauge( 0, 0 );
        Phone.gauge( 1, 0 );
        Phone.command( "Apply" );
        Phone.waitPage();
        // With both gauges at 0, the pixel at the left edge halfway down reads pure blue.
        assertEquals( 0x0000ff, Phone.screen().getRGB( 0, 110 ) & 0xffffff );
        assertFalse( ( ( Boolean ) Phone.field( "wordWrap" ) ).booleanValue() );
        Phone.key( '2' );
        Phone.choose( 1, 0, true );
        Phone.gauge( 0, 255 );
        Phone.gauge( 1, 255 );
        Phone.command( "Apply" );
        Phone.waitPage();
    }

    @Test
    public void step10ChangeFontCyclesToTheInternalFont() throws Exception {
        displayOptions( false, "12" );
        Phone.pageKey( '7' );
        assertEquals( 0, ( ( Integer ) Phone.field( "fontType" ) ).intValue() );
        // the internal font draws in the font colour alone, the phone's fonts smooth their edges
        assertEquals( 0, greyPixels( Phone.screen() ) );
        Phone.pageKey( '7' );
        assertEquals( 1, ( ( Integer ) Phone.field( "fontType" ) ).intValue() );
        assertTrue( greyPixels( Phone.screen() ) > 0 );
    }

    private void displayOptions( boolean rotate, String font ) throws Exception {
        Phone.key( '2' );
        // The first choice group's first entry is rotation, and the first text field takes the
        // font value.
        Phone.choose( 0, 0, rotate );
        Phone.type( 0, font );
        Phone.command( "Apply" );
        Phone.waitPage();
    }

    private int greyPixels( BufferedImage screen ) {
        int grey = 0;
        for ( int y = 0; y < 220; y++ ) {
            // Stops at column 170, so the red progress bar on the right edge is not counted as
            // grey.
            for ( int x = 0; x < 170; x++ ) {
                int rgb = screen.getRGB( x, y ) & 0xffffff;
                if ( rgb != 0 && rgb != 0xffffff ) {
                    grey++;
                }
            }
        }
        return grey;
    }

    @Test
    public void step11RotatedPageIsThePageTurned() throws Exception {
        navigate( "" );
        // Draws the first page unturned and then turned with the same font, so the two images
        // differ only by the turn.
        displayOptions( false, "0" );
        BufferedImage page = Phone.screen();
        displayOptions( true, "0" );
        BufferedImage turned = Phone.screen();
        // the first line's start, turned by 90 degrees; the progress bar along the bottom
        for ( int x = 1; x < 100; x++ ) {
            for ( int y = 1; y < 11; y++ ) {
                // A quarter turn clockwise: pixel (x, y) of the page goes to (175 - y, x), so (1,
                // 1) lands at (174, 1) and the first line runs down the right edge.
                assertEquals( page.getRGB( x, y ), turned.getRGB( 175 - y, x ) );
            }
        }
        assertEquals( 0xff0000, turned.getRGB( 0, 219 ) & 0xffffff );
        int end = Phone.advance();
        Phone.pageKey( '#' );
        assertEquals( end, Phone.position() );
        end += Phone.advance();
        Phone.pageKey( '#' );
        Phone.pageKey( '*' );
        // Turned pages must join just as in step 2.
        assertEquals( end, Phone.position() + Phone.advance() );
        displayOptions( false, "1" );
    }

    @Test
    public void step12AutoscrollTurnsPagesUntilAKey() throws Exception {
        Phone.key( '1' );
        Phone.choose( 0, 0, true );
        // A delay of 0 is applied first; reopening the form must show it stored as 3.
        Phone.type( 0, "0" );
        Phone.command( "Apply" );
        Phone.waitPage();
        Phone.key( '1' );
        assertTrue( Phone.text().contains( "Delay: 3" ) );
        Phone.type( 0, "1" );
        Phone.command( "Apply" );
        Phone.waitPage();
        int place = Phone.position();
        Thread.sleep( 2500 );
        // With a delay of 1 the page must have moved on within 2.5 s.
        assertTrue( Phone.position() > place );
        // A key press stops autoscroll, so the place then holds for 2 s.
        Phone.pageKey( '*' );
        place = Phone.position();
        Thread.sleep( 2000 );
        assertEquals( place, Phone.position() );
    }

    @Test
    public void step13BacklightOnlyOnNokia() throws Exception {
        Phone.key( '3' );
        assertTrue( Phone.text().contains( "Backlight control works on Nokia phones only" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
    }

    @Test
    public void step14DateAndTime() throws Exception {
        Phone.key( '0' );
        String text = Phone.text();
        assertTrue( text, text.contains( "Date: " + new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() ) ) );
        // The folder from Phone.home was emptied at start, so this is the book's first opening.
        assertTrue( text, text.contains( "Book was opened: 1 time(s)" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
    }

    @Test
    public void step15BookInfo() throws Exception {
        Phone.menu( 8 );
        String text = Phone.text();
        assertTrue( text, text.contains( "Book details: The Lighthouse Keeper" ) );
        // The size shown equals the character count of the text readBook joins.
        assertTrue( text, text.contains( "Size " + book.length() + " byte(s)" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
    }

    @Test
    public void step16HelpAndAbout() throws Exception {
        Phone.menu( 9 );
        assertTrue( Phone.text().contains( "Key 5: Save bookmark" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
        Phone.menu( 10 );
        assertTrue( Phone.text().contains( " 4.7" ) );
        Phone.command( "Ok" );
        Phone.waitPage();
    }

    @Test
    public void step17PictureCentredForwardBackAndTurned() throws Exception {
        navigate( "" );
        Phone.pageKey( '#' );
        assertPicture( Phone.screen() );
        Phone.pageKey( '#' );
        Phone.pageKey( '*' );
        assertPicture( Phone.screen() );
        navigate( "" );
        displayOptions( true, "0" );
        Phone.pageKey( '#' );
        // turned back, the page reads as an unturned one
        BufferedImage turned = Phone.screen();
        // Undoes the turn from step 11: the rebuilt page is 220 wide and 176 high, and its pixel
        // (x, y) is the turned screen's (175 - y, x).
        BufferedImage page = new BufferedImage( 220, 176, BufferedImage.TYPE_INT_RGB );
        for ( int x = 0; x < 220; x++ ) {
            for ( int y = 0; y < 176; y++ ) {
                page.setRGB( x, y, turned.getRGB( 175 - y, x ) );
            }
        }
        assertPicture( page );
        displayOptions( false, "1" );
    }

    // the 48x30 picture, centred across the page, with its filled corner at the top left
    private void assertPicture( BufferedImage screen ) {
        int left = screen.getWidth(), right = -1, top = screen.getHeight();
        for ( int y = 0; y < screen.getHeight(); y++ ) {
            for ( int x = 0; x < screen.getWidth(); x++ ) {
                if ( ( screen.getRGB( x, y ) & 0xffffff ) == 0x0000ff ) {
                    left = Math.min( left, x );
                    right = Math.max( right, x );
                    top = Math.min( top, y );
                }
            }
        }
        assertEquals( 47, right - left );
        // Centred means equal margins: on the 176-wide screen left is 64, since 2 * 64 = 176 - 48,
        // and on the 220-wide rebuilt page it is 86.
        assertEquals( screen.getWidth() - 48, left * 2 );
        for ( int x = 0; x < 12; x++ ) {
            for ( int y = 0; y < 8; y++ ) {
                assertEquals( 0x0000ff, screen.getRGB( left + x, top + y ) & 0xffffff );
            }
        }
    }

    @Test
    public void step18HebrewLineFromTheRight() throws Exception {
        // The search moves to the Hebrew word, so its line is the page's top line.
        find( "\u05e9\u05dc\u05d5\u05dd", false );
        Phone.waitPage();
        BufferedImage screen = Phone.screen();
        // The top line is set from the right: no ink in its left 80 columns, and ink in columns
        // 120 to 171.
        assertEquals( 0, inkInRows( screen, 0, 80, 0, 12 ) );
        assertTrue( inkInRows( screen, 120, 172, 0, 12 ) > 20 );
    }

}
