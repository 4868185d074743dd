/*
 * Keeps process-wide state in static fields. onCreate stores the Application as the shared
 * context, then builds the TalvadorRDS and CameraController objects and a MediaPlayer for a raw
 * sound. setenv rebuilds rdObj from that context, so it relies on onCreate having run first.
 */
package com.talvador.rdservice.iris;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

public class App extends Application {
    public static TalvadorRDS rdObj;
    private static Context context;
    public static boolean isrunning;
    public static CameraController biohObj;
    public static String env_RDS = "Prod";
    public static String env_RDS_Temp = "Prod";
    public static MediaPlayer mediaPlayer;
    public static String ProdThumprint = ""
         ;
    public static String PreThumprint = ""
         ;
    public static String StageThumprint = ""
         ;

    public App() {
        // This runs when the Application is constructed, so the native library is loaded before
        // onCreate or any other class can use it.
        System.loadLibrary("bispl");
    }

    public static Context getContext() {
        return context;
    }

    public static void setenv(){
        try {

                rdObj = new TalvadorRDS(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


        @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        rdObj = new TalvadorRDS(context);
        biohObj = new CameraController(context);
        rdObj.hasSnoActCode = false;

        mediaPlayer = MediaPlayer.create(context, R.raw.sound1);
    }

}
