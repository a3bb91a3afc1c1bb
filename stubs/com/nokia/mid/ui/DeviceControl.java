package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which belongs to the phone: a plain
 * replacement that lets the reader run in MicroEmulator as a Nokia phone. It has no light
 * to drive, so it shows each new level it is given as one line on the console.
 * Compiled against and put on the emulator's class path; never packed into the suite.
 */
public class DeviceControl {

    private static int shownLevel = -1;

    public static void setLights( int num, int level ) {
        // Prints changed levels only; drives no light.
        if ( level != shownLevel ) {
            shownLevel = level;
            System.out.println( "DeviceControl.setLights( " + num + ", " + level + " )" );
        }
    }

}
