/*
 * Stand-in for AIDE's adrt.ADRTLogCatReader. AIDE, the on-device IDE that built this app, adds
 * this class so that the app hands its log to the IDE's package. The IDE is a host program that
 * isn't here and no registry serves the class, so this stand-in only lets MainActivity start:
 * with no IDE to receive the log, it hands on nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext( Context context, String idePackage ) {
    }
}
