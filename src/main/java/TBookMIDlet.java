import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {

    private String version = "4.7";
    private Display display;
    private Thread worker;
    private boolean useSystemFont;            // использовать ли системные шрифты или внутренний по умолчанию?
    private DataInputStream dataStream;       // поток данных настроек и шрифта
    private Font systemFont;
    private int fontType;                              // тип шрифта: 1-12 системные, иначе внутренний
    private int fontColorGreen, fontColorBlue;
    private int fontBlock, fontIndex;                  // номер текущего блока файла шрифта и счетчик прочитанных чисел
    private int[] fontTable = new int[]                // таблица системных шрифтов
    {
        0, 0, Font.SIZE_SMALL,
        0, Font.STYLE_BOLD, Font.SIZE_SMALL,
        0, 0, Font.SIZE_MEDIUM,
        0, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
        0, 0, Font.SIZE_LARGE,
        0, Font.STYLE_BOLD, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, 0, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE
    };
    private int screenHeight, screenWidth, glyphHeight; // размер экрана и буквы
    private RecordStore store;
    private Canvas canvas;
    private boolean keyed;
    private long lastInputTime;
    private long menuOpenedTime;
    private TBookCanvasInit canvasInit;
    private final int bookmarkSlots;
    private static final int ACTION_TICK = 0;
    private static final int ACTION_RENDER = 1;
    private static final int ACTION_NEXT_PAGE = 2;
    private static final int ACTION_PREV_PAGE = 3;
    private static final int ACTION_SEARCH = 4;
    private static final int ACTION_REPAINT = 6;
    private static final int ACTION_REDRAW = 5;
    private static final int ACTION_INIT = 7;
    // внутренний код клавиши вызова меню
    private static final int KEY_MENU = 8;
    private static final String[] helpItems =
    {
        "Dial, Left softkey, Fire: ", "Open main menu",
        "Key 1: ", "Setup autoscrolling options",
        "Key 2: ", "Setup display options",
        "Key 3: ", "Setup backlight options",
        "Key 4: ", "Open navigator menu",
        "Key 5: ", "Save bookmark",
        "Key 6: ", "Open saved bookmarks",
        "Key 7: ", "Change font",
        "Key 8: ", "Find text",
        "Key 9: ", "Search again",
        "Key 0: ", "Date and Time",
        "Keys *, Up, Left: ", "Go to previous page",
        "Keys #, Down, Right  ", "Go to next page"
    };
    private static final String[] menuItems =
    {
        "5: Save BookMark",
        "6: Load BookMark",
        "4: Navigator",
        "8: Find text",
        "2: Display options",
        "3: BackLight options",
        "1: Autoscroll options",
        "0: Date and Time",
        "Book info",
        "Help",
        "About",
        "Exit"
    };
    // состояния программы
    private int state = 0;                             // текущее состояние
    private int paintedState;                          // состояние, отрисованное последним
    private static final int STATE_BLANK = 1;          // заливка экрана белым
    private static final int STATE_SPLASH = 2;         // заставка
    private static final int STATE_READY = 3;          // режим чтения книги
    private static final int STATE_EXIT = 100;         // программа завершается
    // обьекты для формирования меню опций
    private List menuList;
    private Form displaySetupForm, autoScrollForm, bookmarksForm, backlightForm, searchForm, searchingForm,
            navigatorForm, spareForm, messageForm;
    private ChoiceGroup[] choices;
    private TextField[] fields;
    private Gauge[] gauges;
    private Command exitCmd, okCmd, applyCmd, cancelCmd, goToCmd, menuCmd, selectCmd;
    static private final int FORM_OK = 101;
    static private final int FORM_APPLY_CANCEL = 100;
    // обьекты книги
    private String bookDetails, authorDetails, fontDetails;          // данные об авторе, книге и шрифте
    private short[] titleChars =
    {
        109,
        107,
        64,
        108,
        107,
        110
    };
    private short[] footerChars =
    {
        119,
        118,
        117,
        45,
        105,
        111,
        117,
        104,
        110,
        125,
        36,
        101,
        97,
        35,
        124,
        122
    };
    private int[][] glyphTable;               // таблица глифов внутреннего шрифта, 16 групп по младшим битам кода
    private int charSpacing;// между буквами
    private int lineSpacing;// между строками
    private int brightness, lightMode;// настройки подсветки
    private boolean autoScrollOn;             // вкл/выкл автоскрола
    private int autoScrollDelay;              // задержка в секундах перед каждой прокруткой
    private boolean rotate;					  // логическое разрешение на повороты
    private int backRed, backGreen, backBlue;//! цвет фона
    private int fontColorRed;   //! цвет основного шрифта
    private Image pointImage, splashImage, backBuffer;               // картинки
    private InputStream resourceStream;
    private char[][] bookCache;                // кэш книги: 4 блока по 4096 символов
    private int[] cachedBlocks;                     // номера блоков в кэше
    private boolean hasBacklightControl;       // возможно ли управление подсветкой
    private int currentAction, currentActionArg, pendingAction, pendingActionArg; // описание текущей выполняющейся операции
    private boolean wordWrap;                           // разрешить перенос слов?
    private int position;                               // позиция в начале вывода
    private boolean searchFromStart;                    // искать с начала файла или нет
    private int advance;                                // длина отображаемого текста
    private int nextPosition, nextAdvance;              // параметры обычного продолжения
    private boolean rtlLine;
    // функционал книги
    private boolean matchCase;                          // одинаковость регистра
    private String searchText;                          // текст для поиска
    private boolean ready;                              // готов ли обрабатывать нажатия на экране книги
    private boolean bufferRequested;
    private boolean cancelSearch;
    private long startTime, lastAutoTime, lastTickTime, sessionStart;
    private boolean isMidp2;   // признак - версия профиля MIDP 2
    static private String errorLog = "";
    private int bookLength;
    private int savedReadSeconds;                  // сколько уже читался до текущей сессии
    private int openCount;                         // сколько раз книга открывалась
    private String[] bookmarkNames;
    private int[] bookmarkPos;
    private int maxPaintMs;
    private int maxGlyphs;

    public TBookMIDlet() {
        bookmarkSlots = 5;
        try {
            splashImage = Image.createImage( "/splash.png" );
        } catch ( Exception ex ) {
        }
        hasBacklightControl = false;
        isMidp2 = false;
        try {
            isMidp2 = System.getProperty( "microedition.profiles" ).indexOf( "2" ) > 0;
            // управление подсветкой есть только при наличии Nokia UI API
            if ( Class.forName( "com.nokia.mid.ui.DeviceControl" ) != null ) {
                hasBacklightControl = true;
            }
        } catch ( Throwable ex ) {
        }
        int step = 0;
        display = Display.getDisplay( this );
        if ( hasBacklightControl ) {
            try {
                Class canvasClass;
                if ( isMidp2 ) {
                    canvasClass = Class.forName( "TBookN2Canvas" );
                } else {
                    canvasClass = Class.forName( "TBookN1Canvas" );
                }
                step = 1;
                canvasInit = ( TBookCanvasInit ) canvasClass.newInstance();
            } catch ( Throwable ex ) {
                logError( step, ex );
                hasBacklightControl = false;
            }
        }
        if ( !hasBacklightControl ) {
            try {
                step = 2;
                canvasInit = new TBookCanvas();
            } catch ( Throwable ex ) {
                logError( step, ex );
                showFatalError( new String[]{"init display", errorLog} );
                return;
            }
        }
        step = 3;
        canvasInit.setMidlet( this );
        canvas = canvasInit.getCanvas();
        // full screen before the canvas is first shown
        if ( isMidp2 ) {
            canvasInit.setScreenMode( true );
        }
        step = 4;
        display.setCurrent( canvas );
        step = 5;
        canvas.repaint();
        logError( step, null );
        lastAutoTime = System.currentTimeMillis();
        lastInputTime = lastAutoTime;
        worker = new Thread( this );
        worker.start();
        setNextAction( ACTION_INIT, 0 );
    }

    public void commandAction( Command command, Displayable displayable ) {


        // User pressed exit command
        if ( command == exitCmd ) {
            destroyApp( true );
            notifyDestroyed();
        }

        lastInputTime = System.currentTimeMillis();

        // User pressed menu command
        if ( command == menuCmd ) {
            showMenu();
            return;
        }

        // Pressed item in menu or user pressed cancel command
        if ( displayable == menuList ) {
            // if menu was opening for less than 0.4 sec do not handle anything
            if ( menuOpenedTime + 400L > System.currentTimeMillis() ) {
                return;
            }

            // If user was not cancelled menu process menu selected item
            if ( command != cancelCmd ) {

                // Getting selected index of list item
                switch ( menuList.getSelectedIndex() ) {

                    case 0:
                        addBookmark( false );
                        return;
                    case 1:
                        showBookmarks();
                        return;
                    case 2:
                        showNavigator();
                        return;
                    case 3:
                        showSearch();
                        return;
                    case 4:
                        showDisplaySetup();
                        return;
                    case 5:
                        showBacklight();
                        return;
                    case 6:
                        showAutoscroll();
                        return;
                    case 7:
                        showDateTime();
                        return;
                    case 8:
                        showInfo();
                        return;
                    case 9:
                        showHelp();
                        return;
                    case 10:
                        showAbout();
                        return;
                    case 11:
                        destroyApp( true );
                        notifyDestroyed();
                        return;
                }

            }
        }


        // user presses apply command to apply display settings
        if ( displayable == displaySetupForm && command == applyCmd ) {

            rotate = choices[0].isSelected( 0 );
            wordWrap = choices[1].isSelected( 0 );
            lineSpacing = choices[2].getSelectedIndex();
            charSpacing = choices[3].getSelectedIndex() - 1;

            try {
                fontType = Integer.parseInt( fields[0].getString() );
                loadFont();
            } catch ( Exception ex ) {
            }

            backRed = gauges[0].getValue();
            backGreen = gauges[1].getValue();
            backBlue = gauges[2].getValue();
            fontColorRed = gauges[3].getValue();
            fontColorGreen = gauges[4].getValue();
            fontColorBlue = gauges[5].getValue();

            saveState();

            setNextAction( ACTION_RENDER, position );

            return;
        }

        // user presses apply command to apply backlight settings
        if ( displayable == backlightForm && command == applyCmd ) {
            lightMode = choices[0].getSelectedIndex();
            brightness = gauges[0].getValue();
            saveState();
        }

        // user presses go to command to go to new position
        if ( displayable == navigatorForm && command == goToCmd ) {

            // get user choice for new position and go to it
            int p = 0;

            // get current selected option
            switch ( choices[0].getSelectedIndex() ) {
                case 0: // go to start of book
                    setNextAction( ACTION_RENDER, 0 );
                    return;
                case 1: // go to end of book
                    setNextAction( ACTION_RENDER, bookLength + 1 );
                    return;
                case 2: // go to given position in percents of book
                    // get a percent of book to go
                    try {
                        p = Integer.parseInt( fields[0].getString() );
                        if ( p >= 100 ) {
                            p = 101;
                        }
                    } catch ( Exception ex ) {
                    }
                    setNextAction( ACTION_RENDER, p * bookLength / 100 );
                    return;
            }
        }

        // user selected bookmark position to go to
        if ( displayable == bookmarksForm && command == goToCmd ) {
            final int current = choices[0].getSelectedIndex();
            if ( current >= 0 ) {
                setNextAction( ACTION_RENDER, bookmarkPos[current] );
                return;
            }
        }

        // user apply autoscrolling settings
        if ( displayable == autoScrollForm && command == applyCmd ) {

            autoScrollOn = choices[0].isSelected( 0 );

            int p = autoScrollDelay;
            try {
                p = Integer.parseInt( fields[0].getString() );
                if ( p < 1 ) {
                    p = autoScrollDelay;
                }
            } catch ( Exception ex ) {
            }

            autoScrollDelay = p;
            saveState();

        }

        if ( displayable == searchForm && command == applyCmd ) {
            // apply search options and start search
            searchText = fields[0].getString().trim();
            searchFromStart = choices[0].isSelected( 0 );
            matchCase = choices[0].isSelected( 1 );
            cancelSearch = false;
            if ( searchFromStart ) {
                setNextAction( ACTION_SEARCH, 0 );
                showSearching( 0 );
            } else {
                setNextAction( ACTION_SEARCH, position );
                showSearching( position );
            }
            return;
        }

        if ( displayable == searchingForm && command == cancelCmd ) {
            cancelSearch = true;
            return;
        }

        setNextAction( ACTION_REDRAW, 0 );

    }

    /**
     * Saves the current position as the newest of five bookmarks.
     */
    private void addBookmark( boolean silent ) {
        int pos = position;
        if ( bookLength - pos < 100 ) {
            pos = bookLength - 100;
        }
        if ( pos < 0 ) {
            pos = 0;
        }
        // do not save the same position twice
        for ( int i = bookmarkSlots - 1; i >= 0; i-- ) {
            if ( bookmarkPos[i] == pos ) {
                return;
            }
        }
        for ( int i = bookmarkSlots - 1; i > 0; i-- ) {
            bookmarkPos[i] = bookmarkPos[i - 1];
            bookmarkNames[i] = bookmarkNames[i - 1];
        }
        bookmarkPos[0] = pos;
        // bookmark title is the beginning of the text at this position
        char[] name = new char[50];
        int n = 0;
        name[n] = ' ';
        for ( int i = 0; i < 100; i++ ) {
            char ch = bookChar( pos + i );
            if ( ch <= ' ' ) {
                if ( n > 0 && name[n - 1] != ' ' ) {
                    name[n++] = ' ';
                }
            } else {
                name[n++] = ch;
            }
            if ( n >= 40 ) {
                break;
            }
        }
        bookmarkNames[0] = new String( name, 0, n );
        if ( !silent ) {
            saveState();
            messageForm = new Form( "BookMark" );
            messageForm.append( pointImage );
            messageForm.append( new StringItem( "BookMark saved", null ) );
            show( messageForm, FORM_OK );
        }
    }

    private void logError( int step, Throwable ex ) {
        String s = step + ":" + isMidp2 + "," + hasBacklightControl + "," + canvas;
        if ( ex != null ) {
            s = s + "," + ex.getClass().getName() + " " + ex.getMessage();
        }
        errorLog = s + ";" + errorLog;
        System.err.println( errorLog );
    }

    private String decode( short[] data ) {
        char[] chars = new char[data.length];
        for ( int i = 0; i < data.length; i++ ) {
            chars[i] = ( char ) ( ( data[i] ^ i ) & 0xffff );
        }
        return new String( chars );
    }

    public void startApp() {
    }

    /**
     * Main worker loop: takes queued actions and renders pages into backBuffer.
     */
    public void run() {


        int lastAction = -1;
        boolean useLight = true;

        try {

            sleep( 200 );
            state = STATE_BLANK;
            waitFrames( STATE_BLANK );
            state = STATE_SPLASH;
            waitFrames( STATE_SPLASH );

            while ( worker.isAlive() ) {


                lastAction = takeNextAction();

                switch ( lastAction ) {

                    // tick
                    // autoscrolling and backlight service
                    case ACTION_TICK:

                        sleep( 100 );

                        if ( state == STATE_EXIT ) {
                            return;
                        }

                        long now = System.currentTimeMillis();

                        // check auto scroll
                        if ( autoScrollOn && ready ) {
                            if ( lastAutoTime + ( autoScrollDelay * 1000 ) < now ) {
                                setNextAction( ACTION_NEXT_PAGE, 0 );
                                lastAutoTime = now;
                            }
                        }

                        if ( hasBacklightControl && useLight ) {
                            try {
                                int light = 0;
                                switch ( lightMode ) {
                                    case 0:
                                        light = 0;
                                        break;
                                    case 1:
                                        light = brightness;
                                        break;
                                    default:
                                        // if autoscrolling is on 'when input' is same to 'on'
                                        if ( autoScrollOn ) {
                                            light = brightness;
                                        } else {
                                            // each mode step adds 10 seconds of light after last input
                                            if ( lastInputTime + ( lightMode - 1 ) * 10000 < now ) {
                                                light = 0;
                                            } else {
                                                light = brightness;
                                            }
                                        }
                                }
                                canvasInit.setLight( light );
                            } catch ( Throwable ex ) {
                                useLight = false;
                            }
                        }

                        continue;

                    // render book from the position given as argument
                    case ACTION_RENDER:

                        position = currentActionArg;

                        // if very end of book, render end screen
                        if ( position >= bookLength ) {
                            position = bookLength - 1;
                            advance = drawPage( backBuffer.getGraphics(), position, false );
                            position -= advance;
                        } else {
                            advance = drawPage( backBuffer.getGraphics(), position, true );
                        }

                        render();
                        continue;

                    // go to nextPosition
                    case ACTION_NEXT_PAGE:

                        position = nextPosition;
                        advance = nextAdvance;
                        render();

                        continue;

                    // previous page
                    case ACTION_PREV_PAGE:

                        // at start of book, render first page
                        if ( position <= 0 ) {
                            position = 0;
                            advance = drawPage( backBuffer.getGraphics(), position, true );
                        } else {
                            advance = drawPage( backBuffer.getGraphics(), position, false );
                        }

                        position -= advance;
                        if ( position < 0 ) {
                            position = 0;
                        }

                        render();

                        continue;
                    // do search
                    case ACTION_SEARCH:

                        // search text in book from given start position
                        int pos = search( currentActionArg, searchText );

                        // if not found or cancelled
                        if ( pos == -1 ) {
                            if ( cancelSearch ) {
                                searchingForm.setTitle( "Cancelled" );
                            } else {
                                searchingForm.setTitle( "Not Found" );
                                gauges[0].setValue( bookLength - 1 );
                            }
                            searchingForm.removeCommand( cancelCmd );
                            searchingForm.addCommand( okCmd );
                            // back buffer holds the next page: Ok must show this one
                            advance = drawPage( backBuffer.getGraphics(), position, true );
                            continue;
                        }

                        // text found, render at this page
                        position = pos;
                        advance = drawPage( backBuffer.getGraphics(), position, true );
                        render();

                        continue;

                    case ACTION_REDRAW:
                        render();
                        continue;
                    case ACTION_REPAINT:
                        advance = drawPage( backBuffer.getGraphics(), position, true );
                        continue;
                    // initialization request
                    case ACTION_INIT:

                        // load config, state and font
                        loadConfig();

                        // keep splash screen for a while unless a key was pressed
                        for ( int i = 0; i < 10; i++ ) {
                            sleep( 200 );
                            if ( keyed ) {
                                break;
                            }
                        }

                        // allocate paint area
                        backBuffer = Image.createImage( screenWidth, screenHeight );

                        sessionStart = System.currentTimeMillis();
                        state = STATE_READY;
                        splashImage = null;

                        // phones with neither MIDP 2 nor Nokia canvas get a menu command
                        if ( !isMidp2 && !hasBacklightControl ) {
                            canvas.addCommand( menuCmd );
                            canvas.setCommandListener( this );
                        }

                        currentActionArg = bookmarkPos[0];
                        break;
                    default:
                        continue;
                }

                // set position and paint first screen page
                position = currentActionArg;

                // if very end of book, render end screen
                if ( position >= bookLength ) {
                    position = bookLength - 1;
                    advance = drawPage( backBuffer.getGraphics(), position, false );
                    position -= advance;
                } else {
                    advance = drawPage( backBuffer.getGraphics(), position, true );
                }

                render();

            }

        } catch ( Exception ex ) {
            showFatalError( new String[]{"run " + lastAction, ex.getClass() + " " + ex.getMessage()} );
        }
    }

    public void pauseApp() {
    }

    public void destroyApp( boolean unconditional ) {

        try {
            if ( state == STATE_READY ) {
                state = STATE_EXIT;
                // if position of book is greater than zero, add new bookmark
                if ( position > 0 ) {
                    addBookmark( true );
                }
                saveState();
            }
        } catch ( Exception ex ) {
        }
    }

    public synchronized void keyPressed( int keyCode, int gameAction ) {

        lastInputTime = System.currentTimeMillis();
        keyed = true;

        if ( state != STATE_READY ) {
            return;
        }

        if ( !ready ) {
            return;
        }


        switch ( keyCode ) {
            // soft keys
            case -11:
            case -10:
            case -7:
            case -6:
            case -1:
                if ( gameAction == Canvas.UP ) {
                    keyCode = Canvas.KEY_STAR;
                } else {
                    keyCode = KEY_MENU;
                }
                break;

            case 21:
            case 22:
                if ( !isMidp2 ) {
                    return;
                }
                keyCode = KEY_MENU;
                break;

            // digits and star
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                break;


            default:
                switch ( gameAction ) {
                    case Canvas.UP:
                        keyCode = Canvas.KEY_STAR;
                        break;
                    case Canvas.LEFT:
                        keyCode = Canvas.KEY_STAR;
                        break;
                    case Canvas.RIGHT:
                        keyCode = Canvas.KEY_POUND;
                        break;
                    case Canvas.DOWN:
                        keyCode = Canvas.KEY_POUND;
                        break;
                    case Canvas.FIRE:
                        keyCode = KEY_MENU;
                        break;
                }
                break;

        }

        switch ( keyCode ) {
            case KEY_MENU:
                showMenu(); // нажатие ок или эквивалента на главном экране выводит главное меню
                return;

            case Canvas.KEY_STAR:

                autoScrollOn = false;
                // to previous page
                setNextAction( ACTION_PREV_PAGE, 0 );
                break;

            case Canvas.KEY_NUM0:
                autoScrollOn = false;
                showDateTime();
                return;

            case Canvas.KEY_NUM1:
                showAutoscroll();
                return;

            case Canvas.KEY_NUM2:
                showDisplaySetup();
                return;

            case Canvas.KEY_NUM3:
                showBacklight();
                return;

            case Canvas.KEY_NUM4:
                showNavigator();
                return;

            case Canvas.KEY_NUM5:
                addBookmark( false );
                return;

            case Canvas.KEY_NUM6:
                showBookmarks();
                return;

            case Canvas.KEY_NUM7:
                fontType++;
                if ( fontType > 12 ) {
                    fontType = 0;
                }
                loadFont();
                setNextAction( ACTION_RENDER, position );
                return;

            case Canvas.KEY_NUM8:
                autoScrollOn = false;
                showSearch();
                return;

            case Canvas.KEY_NUM9:
                // search next
                if ( searchText != null && searchText.length() > 0 ) {
                    autoScrollOn = false;
                    cancelSearch = false;
                    setNextAction( ACTION_SEARCH, position + 1 );
                    showSearching( position + 1 );
                }
                return;

            default:
                autoScrollOn = false;
                // to next page
                setNextAction( ACTION_NEXT_PAGE, 0 );
                break;
        }

    }

    /**
     * Point in program where user chooses action. Display menu.
     */
    private void showMenu() {
        // Make list of menu items, select command and cancel command and display
        menuList = new List( "Menu", List.IMPLICIT );
        for ( int i = 0; i < menuItems.length; i++ ) {
            menuList.append( menuItems[i], null );
        }
        menuList.addCommand( selectCmd );
        menuList.addCommand( cancelCmd );
        if ( isMidp2 ) {
            menuList.setSelectCommand( selectCmd );
        }
        show( menuList, 0 );
        // remember time when menu is opening
        menuOpenedTime = System.currentTimeMillis();
    }

    private void showHelp() {
        messageForm = new Form( "Help" );
        int pos = 0;
        for ( int i = 0; i < helpItems.length >> 1; i++ ) {
            messageForm.append( pointImage );
            messageForm.append( new StringItem( helpItems[pos++], helpItems[pos++] + "\n" ) );
        }
        show( messageForm, FORM_OK );
    }

    /**
     * Show messagebox with information about book
     */
    private void showInfo() {
        messageForm = new Form( "Information" );
        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Book details: ", bookDetails + "  \n" ) );
        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Book statistics:  ",
                "Size " + bookLength + " byte(s), readed " + ( position * 100 / bookLength ) + "%, " +
                "total reading time " + readingTime() + ", " +
                "book was opend " + openCount + " time(s)  \n" ) );
        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Book maker details: ", authorDetails + "  \n" ) );
        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Font details: ", fontDetails + "  \n" ) );
        messageForm.append( pointImage );
        String statistics = "Max paint time " + maxPaintMs + " ms, max letters in screen " + maxGlyphs;
        if ( maxPaintMs != 0 ) {
            statistics += ", perfomance " + maxGlyphs * 1000 / maxPaintMs + " letters/sec";
        }
        messageForm.append( new StringItem( "Statistics: ", statistics ) );
        show( messageForm, FORM_OK );
    }

    private void showAbout() {
        messageForm = new Form( "About" );
        messageForm.append( new StringItem( "Version: ", "mjBookReader " + version + "  \n" ) );
        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Author: ", "Ivan Petrov, 2003-2007  \n" ) );
        messageForm.append( new StringItem( "WWW: ", "www.bookreader.example  \n" ) );
        messageForm.append( new StringItem( "Email: ", "author@bookreader.example  \n" ) );
        show( messageForm, FORM_OK );
    }

    /**
     * Show messagebox with date and time
     */
    private void showDateTime() {

        // Make date form with current date and time
        Calendar c = Calendar.getInstance();
        messageForm = new Form( "Date and Time" );
        c.setTime( new Date() );
        String date =
                pad2( c.get( Calendar.DAY_OF_MONTH ) ) + "." +
                pad2( c.get( Calendar.MONTH ) + 1 ) + "." +
                c.get( Calendar.YEAR );
        messageForm.append( new StringItem( "Date: ", date + "\n" ) );
        String time =
                pad2( c.get( Calendar.HOUR_OF_DAY ) ) + ":" +
                pad2( c.get( Calendar.MINUTE ) ) + ":" +
                pad2( c.get( Calendar.SECOND ) );
        messageForm.append( new StringItem( "Time: ", time + "\n" ) );

        messageForm.append( pointImage );
        messageForm.append( new StringItem( "Total reading time: ", readingTime() + "\n" ) );
        messageForm.append( new StringItem( "Book was opened: ", openCount + " time(s)\n" ) );

        // Display date form
        show( messageForm, FORM_OK );

    }

    private void showSearch() {
        // Make form to setup search options
        searchForm = new Form( "Search" );
        fields[0] = new TextField( "Find Text", searchText, 40, TextField.ANY );
        searchForm.append( fields[0] );
        choices[0] = new ChoiceGroup( "Search options", Choice.MULTIPLE );
        choices[0].append( "From start of book", null );
        choices[0].append( "Match case", null );
        choices[0].setSelectedIndex( 0, searchFromStart );
        choices[0].setSelectedIndex( 1, matchCase );
        searchForm.append( choices[0] );
        show( searchForm, FORM_APPLY_CANCEL );

    }

    /**
     * Shows search progress with a cancel command
     */
    private void showSearching( int start ) {
        searchingForm = new Form( "Searching for" );
        gauges[0] = new Gauge( searchText, false, bookLength - 1, start );
        searchingForm.append( gauges[0] );
        searchingForm.addCommand( cancelCmd );
        show( searchingForm, 0 );
    }

    private void showNavigator() {
        // Make navigator form to select position by percent to go to
        navigatorForm = new Form( "Navigator" );
        choices[0] = new ChoiceGroup( "Go to", Choice.EXCLUSIVE );
        choices[0].append( "First page", null );
        choices[0].append( "Last page", null );
        choices[0].append( "Position (%)", null );
        choices[0].setSelectedIndex( 2, true );
        navigatorForm.append( choices[0] );
        fields[0] = new TextField( null, Integer.toString( position * 100 / bookLength ), 5, TextField.NUMERIC );
        navigatorForm.append( fields[0] );
        navigatorForm.addCommand( goToCmd );
        navigatorForm.addCommand( cancelCmd );
        show( navigatorForm, 0 );

    }

    /**
     Форма состояния бэклайта
     */
    private void showBacklight() {
        if ( hasBacklightControl ) {
            backlightForm = new Form( "BackLight setup" );
            choices[0] = new ChoiceGroup( "BackLight", Choice.EXCLUSIVE );
            choices[0].append( "Always off", null );
            choices[0].append( "Always on", null );
            choices[0].append( "10 sec", null );
            choices[0].append( "20 sec", null );
            choices[0].append( "30 sec", null );
            choices[0].append( "40 sec", null );
            choices[0].setSelectedIndex( lightMode, true );
            backlightForm.append( choices[0] );
            gauges[0] = new Gauge( "Brightness (1-100%)", true, 100, brightness );
            backlightForm.append( gauges[0] );
            show( backlightForm, FORM_APPLY_CANCEL );
        } else {
            messageForm = new Form( "BackLight setup" );
            messageForm.append( new StringItem( "Backlight control works on Nokia phones only", " " ) );
            show( messageForm, FORM_OK );
        }
    }

    /**
     Show screen to setup autoscrolling options
     */
    private void showAutoscroll() {

        // Make screen to setup autoscrolling
        autoScrollForm = new Form( "Autoscrolling" );
        choices[0] = new ChoiceGroup( null, Choice.MULTIPLE );
        choices[0].append( "Autoscrolling", null );
        choices[0].setSelectedIndex( 0, autoScrollOn );
        autoScrollForm.append( choices[0] );
        fields[0] = new TextField( "Delay", Integer.toString( autoScrollDelay ), 4, TextField.NUMERIC );
        autoScrollForm.append( fields[0] );
        show( autoScrollForm, FORM_APPLY_CANCEL );

    }

    private void showBookmarks() {

        // Make form for list bookmarks
        bookmarksForm = new Form( "BookMarks" );
        choices[0] = new ChoiceGroup( "Saved bookmarks", Choice.EXCLUSIVE );
        int count = 0;
        for ( int i = 0; i < bookmarkSlots; i++ ) {
            if ( bookmarkPos[i] > 0 ) {
                choices[0].append( ( bookmarkPos[i] * 100 / bookLength ) + "%, " + bookmarkNames[i], null );
                count++;
            }
        }
        if ( count > 0 ) {
            choices[0].setSelectedIndex( 0, true );
        }
        bookmarksForm.append( choices[0] );
        if ( count > 0 ) {
            bookmarksForm.addCommand( goToCmd );
        }
        bookmarksForm.addCommand( cancelCmd );
        show( bookmarksForm, 0 );
    }

    private void showDisplaySetup() {

        // Make form for display setup
        displaySetupForm = new Form( "Display setup" );

        choices[0] = new ChoiceGroup( null, Choice.MULTIPLE );
        choices[0].append( "Rotate", null );
        choices[0].setSelectedIndex( 0, rotate );
        displaySetupForm.append( choices[0] );

        choices[1] = new ChoiceGroup( null, Choice.MULTIPLE );
        choices[1].append( "Word wrap", null );
        choices[1].setSelectedIndex( 0, wordWrap );
        displaySetupForm.append( choices[1] );

        choices[2] = new ChoiceGroup( "Line spacing", Choice.EXCLUSIVE );
        choices[2].append( "-1", null );
        choices[2].append( "0", null );
        choices[2].append( "+1", null );
        choices[2].setSelectedIndex( lineSpacing, true );
        displaySetupForm.append( choices[2] );

        choices[3] = new ChoiceGroup( "Char spacing", Choice.EXCLUSIVE );
        choices[3].append( "-1", null );
        choices[3].append( "0", null );
        choices[3].append( "+1", null );
        choices[3].setSelectedIndex( charSpacing + 1, true );
        displaySetupForm.append( choices[3] );

        fields[0] = new TextField( "Font type (0-12)", Integer.toString( fontType ), 2, TextField.NUMERIC );
        displaySetupForm.append( fields[0] );

        gauges[0] = new Gauge( "Back color (R)", true, 255, backRed );
        displaySetupForm.append( gauges[0] );
        gauges[1] = new Gauge( "Back color (G)", true, 255, backGreen );
        displaySetupForm.append( gauges[1] );
        gauges[2] = new Gauge( "Back color (B)", true, 255, backBlue );
        displaySetupForm.append( gauges[2] );

        gauges[3] = new Gauge( "Font color (R)", true, 255, fontColorRed );
        displaySetupForm.append( gauges[3] );
        gauges[4] = new Gauge( "Font color (G)", true, 255, fontColorGreen );
        displaySetupForm.append( gauges[4] );
        gauges[5] = new Gauge( "Font color (B)", true, 255, fontColorBlue );
        displaySetupForm.append( gauges[5] );

        show( displaySetupForm, FORM_APPLY_CANCEL );
    }

    public void showFatalError( String[] lines ) {
        messageForm = new Form( "Fatal error" );
        if ( lines != null ) {
            for ( int i = 0; i < lines.length; i++ ) {
                messageForm.append( lines[i] );
            }
        }
        exitCmd = new Command( "Exit", Command.EXIT, 10 );
        messageForm.addCommand( exitCmd );
        messageForm.setCommandListener( this );
        ready = false;
        display.setCurrent( messageForm );
    }

    /**
     * Displays new form with the requested commands and, unless it is the
     * search progress form, queues a page repaint.
     */
    private void show( Displayable form, int commandsMode ) {

        switch ( commandsMode ) {
            case FORM_APPLY_CANCEL:
                form.addCommand( applyCmd );
                form.addCommand( cancelCmd );
                break;
            case FORM_OK:
                form.addCommand( okCmd );
                break;
        }

        form.setCommandListener( this );

        ready = false;

        display.setCurrent( form );

        if ( form != searchingForm ) {
            setNextAction( ACTION_REPAINT, 0 );
        }
    }

    private int drawPage( Graphics g, int position, boolean forward ) {

        int x = 0, y = 0;
        long start = System.currentTimeMillis();

        // fill back color
        g.setColor( backRed, backGreen, backBlue );
        g.fillRect( 0, 0, screenWidth, screenHeight );

        // set font color
        g.setColor( fontColorRed, fontColorGreen, fontColorBlue );
        int pos = position;
        int height = glyphHeight + ( lineSpacing - 1 );

        // how much lines must be skipped after a picture
        int toSkip = 0;

        // without rotation
        if ( !rotate ) {

            // calculate total lines count that fill the screen
            int lines = screenHeight / height;

            // start y
            y = forward ? 0 : ( lines - 1 ) * height;

            for ( int i = 0; i < lines; i++ ) {

                // if line must be skipped
                if ( toSkip > 0 ) {
                    toSkip--;
                    y += forward ? height : -height;
                    continue;
                }

                // get line char count
                int lineLength = scanLine( pos, forward, screenWidth );

                if ( lineLength < 0 ) {
                    toSkip = drawPicture( g, x, y, height, forward, pos );
                    lineLength = -lineLength;
                    // picture does not fit the rest of the screen
                    if ( i + toSkip > lines && i != 0 ) {
                        lineLength = 0;
                    }
                    // the current line is already taken by the picture
                    if ( toSkip > 0 ) {
                        toSkip--;
                    }
                    // при выводе назад отступаем на длину строки
                    if ( !forward ) {
                        pos -= lineLength;
                    }
                } else {
                    if ( lineLength == 0 ) {
                        break;
                    }
                    x = rtlLine ? ( screenWidth - 4 ) : 1;
                    boolean first = true;
                    if ( !forward ) {
                        pos -= lineLength;
                    }
                    for ( int j = 0; j < lineLength; j++ ) {
                        char ch = bookChar( pos + j );
                        if ( ch == 0 ) {
                            break;
                        }
                        if ( !first || !isBlank( ch ) ) {
                            if ( rtlLine ) {
                                x -= glyphWidth( ch ) + charSpacing;
                                drawGlyph( g, x, y, ch );
                            } else {
                                x += drawGlyph( g, x, y, ch ) + charSpacing;
                            }
                            first = false;
                        }
                    }
                }
                if ( forward ) {
                    pos += lineLength;
                    y += height;
                } else {
                    y -= height;
                }
            }
            // show reading progress
            if ( bookLength == 0 ) {
                g.setColor( 255, 0, 0 );
                g.fillRect( screenWidth - 1, 0, 1, screenHeight );
            } else {
                int progress = pos * screenHeight / bookLength;
                g.setColor( 0, 255, 0 );
                g.fillRect( screenWidth - 1, 0, 1, progress );
                g.setColor( 255, 0, 0 );
                g.fillRect( screenWidth - 1, progress, 1, screenHeight );
                g.setColor( 0x00000000 );
                g.fillRect( screenWidth - 2, progress - 2, 2, 4 );
            }

            // return number of shown chars
            int res = forward ? pos - position : position - pos;
            if ( res > maxGlyphs ) {
                maxPaintMs = ( int ) ( System.currentTimeMillis() - start );
                maxGlyphs = res;
            }
            return res;
        }

        // with rotation
        int lines = screenWidth / height;
        int column = forward ? screenWidth : screenWidth - ( ( lines - 1 ) * height );

        for ( int i = 0; i < lines; i++ ) {

            // if line must be skipped
            if ( toSkip > 0 ) {
                toSkip--;
                column += forward ? -height : height;
                continue;
            }

            // get line char count
            int lineLength = scanLine( pos, forward, screenHeight );

            if ( lineLength < 0 ) {
                toSkip = drawPicture( g, column, y, height, forward, pos );
                lineLength = -lineLength;
                // picture does not fit the rest of the screen
                if ( i + toSkip > lines && i != 0 ) {
                    lineLength = 0;
                }
                // the current line is already taken by the picture
                if ( toSkip > 0 ) {
                    toSkip--;
                }
                // при выводе назад отступаем на длину строки
                if ( !forward ) {
                    pos -= lineLength;
                }
            } else {
                if ( lineLength == 0 ) {
                    break;
                }
                y = rtlLine ? ( screenHeight - 4 ) : 1;
                boolean first = true;
                if ( !forward ) {
                    // если переходим влево, на предыдущую строку
                    pos -= lineLength;
                }

                for ( int j = 0; j < lineLength; j++ ) {
                    char ch = bookChar( pos + j );
                    if ( ch == 0 ) {
                        break;
                    }
                    if ( !first || !isBlank( ch ) ) {
                        if ( rtlLine ) {
                            y -= glyphWidth( ch ) + charSpacing;
                            drawGlyph( g, column, y, ch );
                        } else {
                            y += drawGlyph( g, column, y, ch ) + charSpacing;
                        }
                        first = false;
                    }
                }
            }
            if ( forward ) {
                pos += lineLength;
                column -= height;
            } else {
                column += height;
            }
        }

        // show reading progress
        if ( bookLength == 0 ) {
            g.setColor( 255, 0, 0 );
            g.fillRect( 0, screenHeight - 1, screenWidth, 1 );
        } else {
            int progress = pos * screenWidth / bookLength;
            g.setColor( 0, 255, 0 );
            g.fillRect( screenWidth - progress, screenHeight - 1, progress, 1 );
            g.setColor( 255, 0, 0 );
            g.fillRect( 0, screenHeight - 1, screenWidth - progress, 1 );
            g.setColor( 0x00000000 );
            g.fillRect( screenWidth - progress - 2, screenHeight - 2, 4, 2 );
        }

        // return number of shown chars
        int res = forward ? pos - position : position - pos;
        if ( res > maxGlyphs ) {
            maxPaintMs = ( int ) ( System.currentTimeMillis() - start );
            maxGlyphs = res;
        }
        return res;
    }

    /**
     * Draws one char at given point, returns its width.
     */
    private int drawGlyph( Graphics g, int x, int y, char ch ) {
        if ( ch < ' ' ) {
            return 0;
        }
        if ( useSystemFont ) {
            g.setFont( systemFont );
            g.drawChar( ch, x, y, Graphics.TOP | Graphics.LEFT );
            return systemFont.charWidth( ch );
        }
        // entry format: char code, width, then one bit column per width unit
        int idx = 0;
        int width = 0;
        int group = ch & 0xf;
        for ( ; idx < glyphTable[group].length - 1; idx = idx + glyphTable[group][idx] + 1 ) {
            if ( glyphTable[group][idx++] == ch ) {
                width = glyphTable[group][idx++];
                break;
            }
        }
        if ( width > 0 ) {
            if ( !rotate ) {
                for ( int col = 0; col < width; col++ ) {
                    int bits = glyphTable[group][idx++];
                    int run = 0;
                    int row;
                    for ( row = 0; row < glyphHeight; row++ ) {
                        if ( ( bits & 1 ) != 0 ) {
                            run++;
                        } else if ( run != 0 ) {
                            g.fillRect( x + col, y + row - run, 1, run );
                            run = 0;
                        }
                        bits >>= 1;
                    }
                    if ( run != 0 ) {
                        g.fillRect( x + col, y + row - run, 1, run );
                    }
                }
                return width;
            }
            for ( int col = 0; col < width; col++ ) {
                int bits = glyphTable[group][idx++];
                int run = 0;
                int row;
                for ( row = 0; row < glyphHeight; row++ ) {
                    if ( ( bits & 1 ) != 0 ) {
                        run++;
                    } else if ( run != 0 ) {
                        g.fillRect( x - row, y + col, run, 1 );
                        run = 0;
                    }
                    bits >>= 1;
                }
                if ( run != 0 ) {
                    g.fillRect( x - row, y + col, run, 1 );
                }
            }
            return width;
        }
        return width;
    }

    private int glyphWidth( char ch ) {
        if ( useSystemFont ) {
            return systemFont.charWidth( ch );
        }
        int group = ch & 0xf;
        for ( int idx = 0; idx < glyphTable[group].length - 1; idx = idx + glyphTable[group][idx] + 1 ) {
            if ( glyphTable[group][idx++] == ch ) {
                return glyphTable[group][idx];
            }
        }
        return 0;
    }

    /**
     * Returns count of chars that fit in one line starting at given position;
     * a negative value marks a picture.
     */
    private int scanLine( int start, boolean forward, int maxWidth ) {
        int width = 1;
        int limit = maxWidth - 4;
        int breakAt = -1;
        rtlLine = false;
        if ( forward ) {
            for ( int p = start; p < bookLength; p++ ) {
                char ch = bookChar( p );
                if ( ch == '\u0001' ) {
                    if ( p == start ) {
                        return -3;
                    }
                    return p - start;
                }
                rtlLine |= isRtl( ch );
                if ( isNewLine( ch ) ) {
                    return p - start + 1;
                }
                if ( isBreakable( ch ) ) {
                    breakAt = p;
                }
                width = width + glyphWidth( ch ) + charSpacing;
                if ( width >= limit ) {
                    if ( wordWrap ) {
                        if ( breakAt > start ) {
                            return breakAt - start + 1;
                        }
                        return p - start;
                    }
                    return p - start;
                }
            }
            return bookLength - start;
        }
        for ( int p = start; p >= 0; p-- ) {
            char ch = bookChar( p );
            if ( ch == '\u0002' ) {
                if ( p == start ) {
                    return -3;
                }
                return start - p;
            }
            rtlLine |= isRtl( ch );
            if ( isNewLine( ch ) ) {
                if ( p != start ) {
                    return start - p;
                }
            } else if ( isBreakable( ch ) ) {
                breakAt = p;
            }
            width = width + glyphWidth( ch ) + charSpacing;
            if ( width >= limit ) {
                if ( wordWrap ) {
                    if ( breakAt >= p ) {
                        for ( int k = breakAt; k < start; k++ ) {
                            if ( !isBreakable( bookChar( k ) ) ) {
                                return start - k;
                            }
                        }
                        return start - p;
                    }
                    return start - p;
                }
                return start - p;
            }
        }
        return start;
    }

    /**
     * Draws picture referenced by the marker at given position, returns
     * number of lines it takes.
     */
    private int drawPicture( Graphics g, int x, int y, int lineHeight, boolean forward, int pos ) {
        char ch;
        if ( forward ) {
            ch = bookChar( pos + 1 );
        } else {
            ch = bookChar( pos - 1 );
        }
        try {
            // high 4 bits give picture type, low 12 bits its number
            String ext = "";
            switch ( ch >> 12 & 0xf ) {
                case 1:
                    ext = ".jpg";
                    break;
                case 2:
                    ext = ".png";
                    break;
                case 3:
                    ext = ".gif";
                    break;
                case 4:
                    ext = ".bmp";
                    break;
            }
            Image image = Image.createImage( "/pic" + ( ch & 0xfff ) + ext );
            if ( image == null ) {
                image = Image.createImage( lineHeight, lineHeight );
            }
            int lines;
            if ( !rotate ) {
                int width = image.getWidth();
                int left;
                if ( width < screenWidth ) {
                    left = ( screenWidth - width ) >> 1;
                } else {
                    left = 1;
                }
                int height = image.getHeight();
                lines = height / lineHeight;
                if ( height % lineHeight > 0 ) {
                    lines++;
                }
                int pad = ( lines * lineHeight - height ) >> 1;
                if ( forward ) {
                    if ( y + height < screenHeight ) {
                        y += pad;
                    }
                } else if ( y - height > lineHeight ) {
                    y = y - height + lineHeight - pad;
                } else {
                    y = y - height + lineHeight;
                }
                g.drawImage( image, left, y, Graphics.TOP | Graphics.LEFT );
            } else if ( isMidp2 ) {
                int width = image.getWidth();
                int top;
                if ( width < screenHeight ) {
                    top = ( screenHeight - width ) >> 1;
                } else {
                    top = 1;
                }
                int height = image.getHeight();
                lines = height / lineHeight;
                if ( height % lineHeight > 0 ) {
                    lines++;
                }
                int pad = ( lines * lineHeight - height ) >> 1;
                if ( forward ) {
                    if ( x - height > lineHeight ) {
                        x -= pad;
                    }
                } else if ( x + height < screenWidth ) {
                    x = x + height - lineHeight + pad;
                } else {
                    x = x + height - lineHeight;
                }
                // turned clockwise, as the text is
                g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, x, top,
                        Graphics.TOP | Graphics.RIGHT );
            } else {
                int height = image.getHeight();
                int top;
                if ( height < screenHeight ) {
                    top = ( screenHeight - height ) >> 1;
                } else {
                    top = 1;
                }
                int width = image.getWidth();
                lines = width / lineHeight;
                if ( width % lineHeight > 0 ) {
                    lines++;
                }
                int pad = ( lines * lineHeight - width ) >> 1;
                if ( forward ) {
                    if ( x - width > lineHeight ) {
                        x -= pad;
                    }
                } else if ( x + width < screenWidth ) {
                    x = x + width - lineHeight + pad;
                } else {
                    x = x + width - lineHeight;
                }
                g.drawImage( image, x, top, Graphics.TOP | Graphics.RIGHT );
            }
            return lines;
        } catch ( Exception ex ) {
            return 0;
        }
    }

    private String pad2( int value ) {
        String prefix;
        if ( value < 10 ) {
            prefix = "0";
        } else {
            prefix = "";
        }
        return prefix + Integer.toString( value );
    }

    /**
     * Returns book char at given position, loading its 4096 char block into cache.
     */
    private char bookChar( int pos ) {
        int block = pos >> 12;
        int slot = block & 3;
        if ( cachedBlocks[slot] != block ) {
            cachedBlocks[slot] = block;
            try {
                InputStream in = getClass().getResourceAsStream( "/book" + block + ".dat" );
                DataInputStream stream = new DataInputStream( in );
                int count = 0;
                try {
                    for ( int i = 0; i < 4096; i++ ) {
                        bookCache[slot][count++] = stream.readChar();
                    }
                } catch ( EOFException ex ) {
                }
                for ( int i = count; i < 4096; i++ ) {
                    bookCache[slot][i] = '\0';
                }
                stream.close();
            } catch ( Exception ex ) {
                System.out.println( "data io error: " + ex.getMessage() );
            }
        }
        return bookCache[slot][pos & 0xfff];
    }

    private synchronized int takeNextAction() {
        currentAction = pendingAction;
        currentActionArg = pendingActionArg;
        pendingAction = ACTION_TICK;
        return currentAction;
    }

    private synchronized void setNextAction( int action, int arg ) {
        pendingAction = action;
        pendingActionArg = arg;
    }

    private String readingTime() {
        int total = savedReadSeconds + ( int ) ( ( System.currentTimeMillis() - sessionStart ) / 1000L );
        int rest = total % 3600;
        return pad2( total / 3600 ) + ":" + pad2( rest / 60 ) + ":" + pad2( rest % 60 );
    }

    private boolean readRecord( int id, boolean def ) {
        switch ( readRecord( id, 3 ) ) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return def;
        }
    }

    private int readRecord( int id, int def ) {
        try {
            return Integer.parseInt( readRecord( id, Integer.toString( def ) ) );
        } catch ( Exception ex ) {
            return def;
        }
    }

    private String readRecord( int id, String def ) {
        try {
            byte[] record = store.getRecord( id );
            if ( record != null && record.length >= 1 ) {
                int length = record.length >> 1;
                char[] chars = new char[length];
                for ( int i = 0; i < length; i++ ) {
                    chars[i] = ( char ) ( ( record[i << 1] & 0xff ) << 8 | record[( i << 1 ) + 1] & 0xff );
                }
                // a single zero char marks an empty value
                if ( length == 1 && chars[0] == '\0' ) {
                    return def;
                }
                return new String( chars );
            }
            return def;
        } catch ( RecordStoreException ex ) {
            return def;
        }
    }

    private void writeRecord( int id, boolean value ) {
        if ( value ) {
            writeRecord( id, 1 );
        } else {
            writeRecord( id, 0 );
        }
    }

    private void writeRecord( int id, int value ) {
        writeRecord( id, Integer.toString( value ) );
    }

    private void writeRecord( int id, String value ) {
        try {
            if ( value == null ) {
                value = "\0";
            }
            int length = value.length();
            byte[] data = new byte[length << 1];
            for ( int i = 0; i < length; i++ ) {
                char ch = value.charAt( i );
                data[i << 1] = ( byte ) ( ch >> 8 & 0xff );
                data[( i << 1 ) + 1] = ( byte ) ( ch & 0xff );
            }
            // negative id appends a new record
            if ( id < 0 ) {
                store.addRecord( data, 0, data.length );
                return;
            }
            store.setRecord( id, data, 0, data.length );
            return;
        } catch ( RecordStoreException ex ) {
        }
    }

    private void openStore( int count ) {
        try {
            store = RecordStore.openRecordStore( "book", true );
            int numRecords = store.getNumRecords();
            if ( numRecords < count ) {
                for ( int i = numRecords; i < count; i++ ) {
                    writeRecord( -1, null );
                }
                return;
            }
        } catch ( RecordStoreException ex ) {
        }
    }

    private void loadState() {
        int id = 1;
        openCount = readRecord( id++, 0 );
        for ( int i = 0; i < bookmarkSlots; i++ ) {
            bookmarkPos[i] = readRecord( id++, 0 );
            bookmarkNames[i] = readRecord( id++, "" );
        }
        lightMode = readRecord( id++, 1 );
        brightness = readRecord( id++, 100 );
        rotate = readRecord( id++, rotate );
        wordWrap = readRecord( id++, wordWrap );
        lineSpacing = readRecord( id++, lineSpacing );
        charSpacing = readRecord( id++, charSpacing );
        backRed = readRecord( id++, backRed );
        backGreen = readRecord( id++, backGreen );
        backBlue = readRecord( id++, backBlue );
        fontColorRed = readRecord( id++, fontColorRed );
        fontColorGreen = readRecord( id++, fontColorGreen );
        fontColorBlue = readRecord( id++, fontColorBlue );
        autoScrollOn = readRecord( id++, false );
        autoScrollDelay = readRecord( id++, 3 );
        openCount = readRecord( id++, 0 );
        savedReadSeconds = readRecord( id++, 0 );
        searchText = readRecord( id++, null );
        fontType = readRecord( id++, 0 );
    }

    private void saveState() {
        int id = 1;
        writeRecord( id++, openCount + 1 );
        for ( int i = 0; i < bookmarkSlots; i++ ) {
            writeRecord( id++, bookmarkPos[i] );
            writeRecord( id++, bookmarkNames[i] );
        }
        writeRecord( id++, lightMode );
        writeRecord( id++, brightness );
        writeRecord( id++, rotate );
        writeRecord( id++, wordWrap );
        writeRecord( id++, lineSpacing );
        writeRecord( id++, charSpacing );
        writeRecord( id++, backRed );
        writeRecord( id++, backGreen );
        writeRecord( id++, backBlue );
        writeRecord( id++, fontColorRed );
        writeRecord( id++, fontColorGreen );
        writeRecord( id++, fontColorBlue );
        writeRecord( id++, autoScrollOn );
        writeRecord( id++, autoScrollDelay );
        writeRecord( id++, openCount );
        writeRecord( id++, savedReadSeconds + ( int ) ( ( System.currentTimeMillis() - sessionStart ) / 1000L ) );
        writeRecord( id++, searchText );
        writeRecord( id++, fontType );
    }

    private void loadConfig() {
        cancelCmd = new Command( "Cancel", Command.CANCEL, 90 );
        applyCmd = new Command( "Apply", Command.OK, 20 );
        goToCmd = new Command( "GoTo", Command.OK, 20 );
        selectCmd = new Command( "Select", Command.OK, 20 );
        okCmd = new Command( "Ok", Command.CANCEL, 20 );
        menuCmd = new Command( "Menu", Command.HELP, 10 );
        choices = new ChoiceGroup[10];
        fields = new TextField[10];
        gauges = new Gauge[10];
        bookmarkPos = new int[bookmarkSlots];
        bookmarkNames = new String[bookmarkSlots];
        backRed = 255;
        backGreen = 255;
        backBlue = 255;
        fontColorRed = 0;
        fontColorGreen = 0;
        fontColorBlue = 0;
        fontType = 1;
        glyphTable = new int[16][];
        cachedBlocks = new int[4];
        for ( int i = 0; i < cachedBlocks.length; i++ ) {
            cachedBlocks[i] = -1;
        }
        bookCache = new char[4][4096];
        try {
            resourceStream = getClass().getResourceAsStream( "/cfg.dat" );
            dataStream = new DataInputStream( resourceStream );
            bookLength = dataStream.readInt();
            lineSpacing = dataStream.readInt();
            charSpacing = dataStream.readInt();
            wordWrap = dataStream.readInt() != 0;
            rotate = dataStream.readInt() != 0;
            backRed = dataStream.readInt();
            backGreen = dataStream.readInt();
            backBlue = dataStream.readInt();
            fontColorRed = dataStream.readInt();
            fontColorGreen = dataStream.readInt();
            fontColorBlue = dataStream.readInt();
            bookDetails = readString( dataStream );
            fontDetails = readString( dataStream );
            authorDetails = readString( dataStream );
            version = readString( dataStream );
            dataStream.close();
        } catch ( Exception ex ) {
        }
        if ( bookLength <= 0 ) {
            bookLength = 8000;
        }
        try {
            pointImage = Image.createImage( "/point.png" );
        } catch ( Exception ex ) {
        }
        openStore( 40 );
        loadState();
        loadFont();
        openCount++;
        searchFromStart = true;
    }

    private void loadFont() {
        if ( fontType >= 1 && fontType <= 12 && !rotate ) {
            int i = ( fontType - 1 ) * 3;
            systemFont = Font.getFont( fontTable[i], fontTable[i + 1], fontTable[i + 2] );
            glyphHeight = systemFont.getHeight();
            useSystemFont = true;
        } else {
            useSystemFont = false;
            try {
                glyphHeight = readFontInt( 0 );
                for ( int i = 0; i < 16; i++ ) {
                    int length = readFontInt( 1 );
                    glyphTable[i] = new int[length];
                    for ( int j = 0; j < length; j++ ) {
                        glyphTable[i][j] = readFontInt( 1 );
                    }
                }
                readFontInt( 2 );
                return;
            } catch ( Throwable ex ) {
                fontType = 1;
                rotate = false;
                loadFont();
            }
        }
    }

    /**
     * Reads next int of the internal font: mode 0 starts from the beginning,
     * 1 continues, any other closes the stream.
     */
    private int readFontInt( int mode ) throws IOException {
        switch ( mode ) {
            case 0:
                fontIndex = 0;
                fontBlock = -1;
                break;
            case 1:
                break;
            default:
                dataStream.close();
                return -1;
        }
        int block = fontIndex >> 11;
        if ( block != fontBlock ) {
            if ( fontBlock >= 0 ) {
                dataStream.close();
            }
            fontBlock = block;
            resourceStream = getClass().getResourceAsStream( "/font" + block + ".dat" );
            dataStream = new DataInputStream( resourceStream );
        }
        fontIndex++;
        return dataStream.readInt();
    }

    private String readString( DataInputStream stream ) throws IOException {
        int length = stream.readInt();
        char[] chars = new char[length];
        for ( int i = 0; i < length; i++ ) {
            chars[i] = stream.readChar();
        }
        return new String( chars );
    }

    /**
     * Searches text from given position, returns found position or -1.
     */
    private int search( int start, String text ) {
        int counter = 0;
        if ( text != null && text.length() > 0 ) {
            try {
                Thread.sleep( 200L );
            } catch ( Exception ex ) {
            }
            if ( !matchCase ) {
                text = text.toLowerCase();
            }
            char first = text.charAt( 0 );
            int length = text.length();
            for ( int p = start; p < bookLength; p++ ) {
                char ch = bookChar( p );
                if ( !matchCase ) {
                    ch = Character.toLowerCase( ch );
                }
                if ( ch == first ) {
                    boolean found = true;
                    if ( length > bookLength - p ) {
                        return -1;
                    }
                    for ( int k = 1; k < length; k++ ) {
                        char next = bookChar( p + k );
                        if ( !matchCase ) {
                            next = Character.toLowerCase( next );
                        }
                        if ( next != text.charAt( k ) ) {
                            found = false;
                            break;
                        }
                    }
                    if ( found ) {
                        return p;
                    }
                }
                counter++;
                // update progress every 1024 chars
                if ( ( counter & 0x3ff ) == 0 ) {
                    gauges[0].setValue( p );
                }
                if ( cancelSearch ) {
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }

    private void fillScreen( Graphics g, int color ) {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        g.setColor( color );
        g.fillRect( 0, 0, screenWidth, screenHeight );
    }

    private void drawSplash( Graphics g ) {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        if ( screenHeight == 144 ) {
            screenHeight = 208;
        }
        g.setColor( 0x00ffffff );
        g.fillRect( 0, 0, screenWidth, screenHeight );
        if ( splashImage != null ) {
            g.drawImage( splashImage, ( screenWidth - splashImage.getWidth() ) >> 1,
                    ( screenHeight - splashImage.getHeight() ) >> 1, Graphics.TOP | Graphics.LEFT );
        }
        Font titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        g.setFont( titleFont );
        String title = decode( titleChars ) + " " + version;
        int titleX = ( screenWidth - titleFont.stringWidth( title ) ) >> 1;
        int titleY = 8;
        // shadow is drawn only over the splash picture
        if ( splashImage != null ) {
            g.setColor( 0x00ffff00 );
            g.drawString( title, titleX + 1, titleY + 1, Graphics.TOP | Graphics.LEFT );
        }
        g.setColor( 0x00000000 );
        g.drawString( title, titleX, titleY, Graphics.TOP | Graphics.LEFT );
        Font footerFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        g.setFont( footerFont );
        String footer = decode( footerChars );
        int footerX = ( screenWidth - footerFont.stringWidth( footer ) ) >> 1;
        int footerY = screenHeight - footerFont.getHeight() - 2;
        if ( splashImage != null ) {
            g.setColor( 0x00ffff00 );
            g.drawString( footer, footerX + 1, footerY + 1, Graphics.TOP | Graphics.LEFT );
        }
        g.setColor( 0x00000000 );
        g.drawString( footer, footerX, footerY, Graphics.TOP | Graphics.LEFT );
    }

    private boolean isPrintable( char ch ) {
        return ch > ' ';
    }

    private boolean isNewLine( char ch ) {
        return ch == '\n';
    }

    private boolean isBreakable( char ch ) {
        return ch == '.' || ch == ',' || ch <= ' ';
    }

    // Hebrew, Arabic and related right-to-left scripts
    private boolean isRtl( char ch ) {
        return ch >= '\u0590' && ch <= '\u07ff';
    }

    private boolean isBlank( char ch ) {
        return ch <= ' ';
    }

    /**
     * Repaints canvas until the given state is painted, at most 10 times.
     */
    private void waitFrames( int seenState ) {
        for ( int i = 0; i < 10; i++ ) {
            if ( paintedState == seenState ) {
                return;
            }
            canvas.repaint();
            sleep( 200 );
        }
    }

    /**
     * Shows backBuffer on screen, waits until it is painted and prepares the
     * next page for keyboard navigation.
     */
    private int render() {

        display.setCurrent( canvas );
        if ( backBuffer == null ) {
            return 0;
        }

        synchronized ( backBuffer ) {
            try {
                bufferRequested = true;
                canvas.repaint();
                backBuffer.wait();
            } catch ( Exception ex ) {
            }
        }

        lastAutoTime = System.currentTimeMillis();
        ready = true;

        // calculate next page for keyboard navigation
        nextPosition = position + advance;
        nextAdvance = drawPage( backBuffer.getGraphics(), nextPosition, true );

        return nextAdvance;
    }

    private void sleep( int millis ) {
        try {
            Thread.sleep( millis );
        } catch ( Exception ex ) {
        }
    }

    public synchronized void paint( Graphics g ) {

        try {
            switch ( state ) {
                // fill with black
                case 0:
                    fillScreen( g, 0x00000000 );
                    break;
                // fill with white generally at start
                case STATE_BLANK:
                    if ( isMidp2 ) {
                        canvasInit.setScreenMode( true );
                    }
                    fillScreen( g, 0x00ffffff );
                    break;
                case STATE_SPLASH:
                    drawSplash( g );
                    break;
                // normal book reading, page is prepared by worker thread
                default:
                    drawBackBuffer( g );
                    break;
            }
            paintedState = state;
        } catch ( Exception ex ) {
            showFatalError( new String[]{"paint ", ex.getClass().toString()} );
        }
    }

    /**
     * Copies backBuffer to screen (to Graphics g)
     */
    private void drawBackBuffer( Graphics g ) {

        // if backbuffer is null do nothing
        if ( backBuffer == null ) {
            return;
        }

        // draw requested page, clear flag and wake up the worker
        synchronized ( backBuffer ) {
            if ( bufferRequested ) {
                g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
            }
            bufferRequested = false;
            backBuffer.notify();
        }

    }

}
