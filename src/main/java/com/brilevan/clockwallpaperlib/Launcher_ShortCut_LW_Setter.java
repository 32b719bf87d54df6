/*
 * An Activity that either opens the system live wallpaper preview for this app's wallpaper service
 * and closes, or, when started with the bShowThisLauncherFromGLSurfaceView extra, shows the
 * accept-or-later dialog and closes after it is answered. Each step is a Runnable posted after a
 * short delay on a fresh Handler, and each removes itself and nulls its handler when it runs. On
 * the extra path, rPermissions calls initSDK, and rPlusive_Receiver sets bIsInitMauDone once the
 * dialog is up. Regaining window focus after the dialog closes then triggers rWindowFocus_Receiver
 * and, in turn, rFINISH. Static flags carry state to and from Launcher_ShortCut_AlertDialogs
 * across launches.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

@SuppressWarnings("unused")
public class Launcher_ShortCut_LW_Setter extends Activity {

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------PUBLIC VARIABLES-----------------------------PUBLIC VARIABLES-----------------------------PUBLIC VARIABLES-----------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    public static boolean bFreeze_AlertDialog = false;

    /**
     * True from 500 ms after the dialog is shown until rFINISH runs; it stays false on the
     * non-extra path.
     */
    public static boolean GetMauInitStatusBool() {
        return bIsInitMauDone;
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------INTERNAL VARIABLES-----------------------------INTERNAL VARIABLES-----------------------------INTERNAL VARIABLES---------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//	

    public static boolean			bIsInitMauDone		= false;
    /**
     * Passed to the dialog code as the activity; set in onCreate, so it refers to the newest
     * instance.
     */
    private static Activity mAct;
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------INTERNAL HANDLERS-----------------------------INTERNAL HANDLERS-----------------------------INTERNAL HANDLERS-----------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    private Handler mFinishHandler = null;
    private Handler mPermissionsHandler = null;
    private Handler mPlusiveReceiverHandler = null;
    private Handler mWindowFocusHandler = null;
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------LOCAL VARIABLES-----------------------------LOCAL VARIABLES-----------------------------LOCAL VARIABLES-------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    private boolean bMainActivity_in_Focus				= false;
    /**
     * True when the launching intent carried bShowThisLauncherFromGLSurfaceView set to true. It
     * selects the dialog path and keeps rWindowFocus_Receiver from opening the wallpaper preview.
     */
    private boolean bStarted_From_Intent_GLSurfaceView 	= false;
    /**
     * Clears bIsInitMauDone, so the flag reads false once this activity ends.
     */
    private Runnable rFINISH = new Runnable() {
        public void run() {
            try {
                mFinishHandler.removeCallbacks(rFINISH);
                mFinishHandler=null;
                bIsInitMauDone =false;
                finish();
            } catch (Exception ignored) { }
        }
    };
    /**
     * Runs 500 ms after focus returns while bIsInitMauDone is set. If focus was lost again in the
     * meantime, nothing is launched or finished, and a later regain schedules another run. On the
     * extra path only the finish step runs, 100 ms later.
     */
    private Runnable rWindowFocus_Receiver = new Runnable() {
        public void run() {
            try {
                if (bMainActivity_in_Focus) {
                    if (!bStarted_From_Intent_GLSurfaceView)Launch_LW_Setter();
                    Launch_FINISH(100);
                }
                mWindowFocusHandler.removeCallbacks(rWindowFocus_Receiver);
                mWindowFocusHandler=null;
            } catch (Exception ignored) { }
        }
    };
    /**
     * Runs 500 ms after the dialog is shown. Because bIsInitMauDone is set here and not earlier,
     * focus changes before this point do not end the activity.
     */
    private Runnable rPlusive_Receiver = new Runnable() {
        public void run() {
            try {
                bIsInitMauDone =true;
                getWindow().getDecorView().requestFocus();
                mPlusiveReceiverHandler.removeCallbacks(rPlusive_Receiver);
                mPlusiveReceiverHandler=null;
            } catch (Exception ignored) { }
        }
    };
    private Runnable rPermissions = new Runnable() {
        public void run() {
            try {
                initSDK();
                mPermissionsHandler.removeCallbacks(rPermissions);
                mPermissionsHandler=null;
            } catch (Exception ignored) { }
        }
    };
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------ACTIVITY-----------------------------ACTIVITY-----------------------------ACTIVITY-----------------------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    public static void init(){}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct =this;
        // A missing extra counts as false.
        bStarted_From_Intent_GLSurfaceView=(getIntent().getBooleanExtra("bShowThisLauncherFromGLSurfaceView", false));
        // Example: on the extra path the dialog flow starts after 333 ms; otherwise the preview
        // opens at once and the activity finishes 500 ms later.
        if(bStarted_From_Intent_GLSurfaceView){
            Launch_Permissions(333);
        }else{
            Launch_LW_Setter();
            Launch_FINISH(500);
        }
        // Runs after the posts above, which are all delayed, so this reset cannot undo a value
        // their runnables set.
        bIsInitMauDone =false;
    }
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------INTERNAL METHODS-----------------------------INTERNAL METHODS-----------------------------INTERNAL METHODS------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    private void Launch_LW_Setter() {
        //LIVEWALLPAPER_SETTER
        String sClassName="";
        // The package name picks the service class. An unknown package leaves the suffix empty, so
        // the component name becomes the bare package name. Example: com.brilevan.catfish gives
        // com.brilevan.catfish.CatFishWallpaper.
        String sPackageName=getPackageName();
        switch (sPackageName) {
            case "com.brilevan.keraladreamwallpaper":
                sClassName=".KeralaWallpaper";
                break;
            case "com.brilevan.skatingrinkwallpaper":
                sClassName=".SkatingRinkWallpaper";
                break;
            case "com.brilevan.flyingworld":
                sClassName=".FlyingWorldWallpaper";
                break;
            case "com.brilevan.tatuwallpaper":
                sClassName=".TatuWallpaper";
                break;
            case "com.brilevan.forestlakewallpaper":
                sClassName=".ForestLakeWallpaper";
                break;
            case "com.brilevan.flyingaeon":
                sClassName=".FlyingAeonWallpaper";
                break;
            case "com.brilevan.catfish":
                sClassName=".CatFishWallpaper";
                break;
            case "com.brilevan.dreameryclockwallpaper":
                sClassName=".DreameryClockWallpaper";
                break;
            case "com.brilevan.flowerparadewallpaper":
                sClassName=".FlowerParadeClockWallpaper";
                break;
            case "com.brilevan.fairyparty":
                sClassName=".FairyPartyWallpaper";
                break;
            case "com.brilevan.pristineforest":
                sClassName=".PristineForestWallpaper";
                break;
            case "com.brilevan.caverinkwallpaper":
                sClassName=".CaveRinkWallpaper";
                break;
            case "com.brilevan.happywitchwallpaper":
                sClassName=".HappyWitchWallpaper";
                break;
            case "com.brilevan.valentinewallpaper":
                sClassName=".ValentinesWallpaper";
                break;
            case "com.brilevan.valentinesrinkwallpaper":
                sClassName=".ValentinesRinkWallpaper";
                break;
            case "com.brilevan.andamanwallpaper":
                sClassName=".AndamanWallpaper";
                break;
        }
        sPackageName+=sClassName;
        // The component is this package plus the fully qualified service class name built above.
        ComponentName component = new ComponentName(getPackageName(), sPackageName);
        // The extra names the service to preview.
        Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
        startActivity(i);
    }

    /**
     * Each call replaces mFinishHandler with a new Handler before posting.
     */
    private void Launch_FINISH(int Del_ms) {
        mFinishHandler = new Handler();
        mFinishHandler.postDelayed(rFINISH, Del_ms);
    }
    private void initSDK() {
        // Set once any button of the short dialog has been pressed. The dialog is then skipped and
        // the activity finishes in 100 ms.
        if (bFreeze_AlertDialog) {
            Launch_FINISH(100);
        } else {
            boolean bRes = Launcher_ShortCut_AlertDialogs.ShowMessage_AlertDialog_EULA(this,mAct);
            // If the dialog was shown, the answer is awaited through the focus path. If it was not
            // shown because Propaganda is already running, the activity finishes in 100 ms.
            if(bRes)Launch_Plusive_Receiver(500);
            else Launch_FINISH(100);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This test runs before bMainActivity_in_Focus is updated.
        if (bIsInitMauDone && hasFocus) {Launch_WindowFocus_Receiver(500);}  // if MAU is ready and this activity has focus
        // Recorded after the test so that rWindowFocus_Receiver can check, 500 ms later, that
        // focus still holds.
        bMainActivity_in_Focus = hasFocus;
    }
    /**
     * Same pattern as Launch_FINISH, here and in the two methods below, each for its own runnable.
     */
    private void Launch_WindowFocus_Receiver(int Del_ms) {
        mWindowFocusHandler = new Handler();
        mWindowFocusHandler.postDelayed(rWindowFocus_Receiver, Del_ms);
    }
    private void Launch_Plusive_Receiver(int Del_ms) {
        mPlusiveReceiverHandler = new Handler();
        mPlusiveReceiverHandler.postDelayed(rPlusive_Receiver, Del_ms);
    }
    private void Launch_Permissions(int Del_ms) {
        mPermissionsHandler = new Handler();
        mPermissionsHandler.postDelayed(rPermissions, Del_ms);
    }
}
