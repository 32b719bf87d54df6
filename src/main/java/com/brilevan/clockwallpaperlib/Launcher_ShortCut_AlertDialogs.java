/*
 * Shows an accept-or-later dialog before starting the Propaganda SDK and starts the SDK on ACCEPT.
 * ShowMessage_AlertDialog_EULA stores the context and activity in static fields, which the shared
 * click listeners and the start runnable use later. ACCEPT in either the short dialog or the READ
 * MORE dialog calls Init_SDK. Init_SDK runs an empty AsyncTask and, once the task posts back,
 * waits 500 ms more before calling Propaganda.start. Pressing any button of the short dialog sets
 * Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog, which that activity reads to skip the dialog
 * later.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.plusive.Propaganda;

@SuppressWarnings("unused")
public class Launcher_ShortCut_AlertDialogs {

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------INTERNAL HANDLERS-----------------------------INTERNAL HANDLERS-----------------------------INTERNAL HANDLERS-----------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//		
	
	private static Handler 		mPropagandaHandler = null;	

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------INTERNAL VARIABLES-----------------------------INTERNAL VARIABLES-----------------------------INTERNAL VARIABLES---------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//	
	
	private static Context mCtx;
	/**
	 * Activity passed to Propaganda.isRunning and Propaganda.start; set by
	 * ShowMessage_AlertDialog_EULA, so that method must run before any listener fires.
	 */
	private static Activity mAct;

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------ALT APPLICATION RUNNABLES-----------------------------ALT APPLICATION RUNNABLES---------------ALT APPLICATION RUNNABLES------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//	

    //--------------------------------------------------------------------INIT MAU/ADS PROPAGANDA-----------------------------------------------------------------
    private static Runnable rACTION = new Runnable() {
        // Clears the handler reference before starting the SDK; any exception from the start is
        // swallowed.
        public void run() {
            try {
                mPropagandaHandler.removeCallbacks(rACTION);
                mPropagandaHandler=null;                                                     
				Propaganda.start(mAct);
            } catch (Exception ignored) { }
        }
    };
    /**
     * Each call replaces the field with a new Handler, and rACTION runs on it after Del_ms.
     */
    private static void Launch_ACTION(int Del_ms) {
        mPropagandaHandler = new Handler();
        mPropagandaHandler.postDelayed(rACTION, Del_ms);
    }

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------MAUS-----------------------------MAUS-----------------------------MAUS-----------------------------------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    private static class myAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        /**
         * onPostExecute runs on the main thread, so the Handler created in Launch_ACTION is bound
         * to the main looper; doInBackground does no work.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
		    Launch_ACTION(500);
        }
    }
	/**
	 * Reached only from the ACCEPT buttons, after Propaganda.isRunning has returned false.
	 */
	private static void Init_SDK() {
        new myAsyncTask().execute();
	}		
	//-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------LISTENERS-----------------------------LISTENERS-----------------------------LISTENERS-----------------------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    //Handles the EULA alertdialog
    private static DialogInterface.OnClickListener mEulaClickListener = new DialogInterface.OnClickListener() {
        // Every button, LATER included, first sets bFreeze_AlertDialog, so the launcher activity
        // will not show this dialog again while the static flag holds.
        public void onClick(DialogInterface dialog, int which) {
            Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog=true;
            switch (which){
                case AlertDialog.BUTTON_POSITIVE:
                    if(!Propaganda.isRunning(mAct)) Init_SDK();
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    // The long text uses mReadMoreClickListener, which does not set
                    // bFreeze_AlertDialog.
                    ShowMessage_AlertDialog_EULA_READ_MORE(mCtx);
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;
                default:
                    break;
            }
        }
    };

    //Handles the READ MORE alertdialog
    private static DialogInterface.OnClickListener mReadMoreClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ACCEPT behaves as in the short dialog, and LATER does nothing.
            switch (which){
                case AlertDialog.BUTTON_POSITIVE:
                    if(!Propaganda.isRunning(mAct)) Init_SDK();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//
    //-----------------------------ALERTDIALOGS-----------------------------ALERTDIALOGS-----------------------------ALERTDIALOGS-----------------------------//
    //-----------------------------------------------------------------------------------------------------------------------------------------------------------//

    public static boolean ShowMessage_AlertDialog_EULA(Context context,Activity activity) {
        // Returns true when the dialog was shown, which is when Propaganda was not running. The
        // launcher activity then waits for the answer; otherwise it finishes.
        final AlertDialog dialog;
        mCtx=context;
        mAct=activity;
        String sTitle=context.getString(R.string.eula_title);
        String message=context.getString(R.string.eula_small);
        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialog = new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ACCEPT", mEulaClickListener)
                .setNegativeButton("LATER", mEulaClickListener)
                .setNeutralButton("READ MORE", mEulaClickListener)
                .create();
		if(!Propaganda.isRunning(mAct))dialog.show();
        // Set to true whether or not the dialog was shown.
        SevenArtWallpaper.bFAD_isRunning=true;
        return(!Propaganda.isRunning(mAct));
    }

    /**
     * Shows the full text with clickable web addresses; it has no neutral button and is not
     * cancelable either.
     */
    private static void ShowMessage_AlertDialog_EULA_READ_MORE(Context context) {
        final AlertDialog dialog;
        String sTitle=context.getString(R.string.eula_title);
        String message=context.getString(R.string.eula_big);
        SpannableString s = new SpannableString(message);
        // Linkify.WEB_URLS wraps each web address in the text in a URLSpan.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        dialog = new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton("ACCEPT", mReadMoreClickListener)
                .setNegativeButton("LATER", mReadMoreClickListener)
                .create();
        // show comes first because the message TextView exists only after it; the next line then
        // makes the linkified addresses tappable.
        dialog.show();
        ( (TextView)dialog.findViewById(android.R.id.message) ).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
