/*
 * Gathers static Android helpers: dp-to-pixel and screen-width lookups, building and showing
 * dialogs, storing integers and the server base URL in preferences, a per-install random
 * identifier, the battery level and hiding the keyboard. One loading dialog is held in a static
 * field, so showLoading replaces any open one, and the info and error dialogs close it before they
 * appear. Integer ids and the base URL share the "preferences" file, reached through the
 * application instance. The install identifier lives in its own file and is cached in a static
 * field after its first read.
 */
package com.dalretia.controldepas.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretia.controldepas.DalreTiaApp;
import com.dalretia.controldepas.Managers.DataManager;
import com.dalretia.controldepas.R;

import java.util.UUID;

import static android.content.Context.BATTERY_SERVICE;
import static android.content.Context.MODE_PRIVATE;
import static android.content.Context.WINDOW_SERVICE;

public class Utils {

    /**
     * Caches the install identifier after the first getUUID call so later calls skip the
     * preferences read. The cache lasts only as long as the process.
     */
    private static String uniqueID = null;
    /**
     * Holds the most recent loading dialog. It is never reset to null, so dismissLoading may
     * dismiss a dialog that is already closed, which Android ignores.
     */
    private static Dialog loadingDialog;


    /**
     * Returns the number of pixels of a Density Pixel if the device screen density is equal to the one given
     * @param dp
     * @return number of pixels of the given Density Pixel
     */
    public static int dpToPx(float dp) {
        // Uses the system display metrics rather than a context's, so no Context is needed.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // densityDpi / 160 gives the scale against the baseline density. At 480 dpi, 10 dp becomes
        // 10 * 3 = 30 px, and the int cast truncates, so 0.5 dp at 160 dpi gives 0.
        float px = dp * (displayMetrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Gets the device screen width
     * @param c context
     * @return device screen width
     */
    public static int getScreenWidth(Context c){
        // Width in pixels of the default display, read through the given context's window manager.
        Display display = ((WindowManager) c.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Shows the global loading Dialog
     * @param c context
     * @param s text to show on Dialog
     */
    public static void showLoading(Context c, String s){
        // A dialog still shown would lose its only reference, so it is closed first.
        dismissLoading();
        // The custom layout is set after show because the progress dialog builds its own content
        // when it is first shown, and that would replace a layout set earlier.
        loadingDialog = new ProgressDialog(c);
        loadingDialog.show();
        loadingDialog.setContentView(R.layout.loading_dialog);
        ((TextView) loadingDialog.findViewById(R.id.progressBarText)).setText(s);
        // A transparent window background leaves only the layout's own drawing visible.
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setTitle("");
        // Not cancelable, so back presses and outside touches leave it open. Only dismissLoading
        // or a later info or error dialog closes it.
        loadingDialog.setCancelable(false);


    }

    public static void dismissLoading(){
        // Does nothing when no loading dialog has been created yet.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows a Dialog with the supplied text
     * @param c context
     * @param s text to show on Dialog
     * @param isInfo if it is true the text is displayed as information, else as an error
     */
    public static Dialog showInfoDialog (Context c,String t, String s, boolean isInfo, String button, View.OnClickListener onClickListener){

        // Any open loading dialog is closed first so it does not stay on screen under this one.
        if (loadingDialog != null){
            dismissLoading();
        }

        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialog);
        ((TextView) dialog.findViewById(R.id.text)).setText(s);
        ((TextView) dialog.findViewById(R.id.title)).setText(t);
        Button action1= dialog.findViewById(R.id.action1);
        // Only info dialogs change the message style; error dialogs keep the layout's default text
        // colour and weight.
        if (isInfo){
            ((TextView) dialog.findViewById(R.id.text)).setTextColor(c.getResources().getColor(R.color.colorPrimary));
            ((TextView) dialog.findViewById(R.id.text)).setTypeface(null, Typeface.BOLD);
        }

        // With a listener, action1 only runs that listener, so the dialog stays open unless the
        // listener dismisses it through the returned Dialog.
        if (onClickListener != null){

            action1.setOnClickListener(onClickListener);

            // A null button here throws NullPointerException, while an empty string keeps the
            // layout's default label.
            if (!button.equalsIgnoreCase("")){
                action1.setText(button);
            }

        }else {
            // Without a listener, the button text is ignored and action1 just closes the dialog.
            action1.setOnClickListener((final View v) -> dialog.dismiss());
        }

        // Any exception from show is discarded, so callers get the dialog back even if it never
        // appeared.
        try{
            dialog.show();
        }catch (Exception e){}

        return dialog;
    }

    public static Dialog showImportantDialog (Context c,String t, String s, String button, View.OnClickListener onClickListener){
        // Passes isInfo true, so the message is drawn bold in the primary colour.
        return Utils.showInfoDialog(c,t,s,true,button,onClickListener);
    }

    /**
     * Shows a Dialog with the supplied text
     * @param c context
     * @param s text to show on Dialog
     */
    public static Dialog showErrorDialog (Context c,String t, String s, String button, View.OnClickListener onClickListener){
        // Passes isInfo false, so the message keeps the layout's default text style.
        return Utils.showInfoDialog(c,t,s,false,button,onClickListener);

    }

    /**
     * Shows a Dialog with a password EditText
     * @param c context
     */
    public static Dialog showInputDialog (Context c, final InputDialogListener inputDialogListener){
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.input_dialog);
        Button action1= dialog.findViewById(R.id.action1);
        Button action2= dialog.findViewById(R.id.action2);
        EditText passwordInput= dialog.findViewById(R.id.passwordInput);
        // Not cancelable, so the back key cannot close it without one of the two listener calls.
        dialog.setCancelable(false);

        // action2 accepts: the typed text goes to the listener before the dialog closes. A null
        // listener makes either button throw when tapped.
        action2.setOnClickListener((final View v) -> {
             inputDialogListener.onInputDialogAccepted(passwordInput.getText().toString());
            dialog.dismiss();
        });

        // action1 cancels and closes the dialog without passing on the typed text.
        action1.setOnClickListener((final View v) ->
        {
            inputDialogListener.onInputDialogCanceled();
            dialog.dismiss();
        });

        dialog.show();

        return dialog;
    }

    /**
     * Unlike showInfoDialog, this leaves any loading dialog open.
     */
    public static Dialog showActionDialog (Context c,String t, String s, View.OnClickListener onClickListener){
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        ((TextView) dialog.findViewById(R.id.text)).setText(s);
        ((TextView) dialog.findViewById(R.id.title)).setText(t);
        Button action1 = dialog.findViewById(R.id.action1);
        Button action2 = dialog.findViewById(R.id.action2);
        // action2 runs the caller's listener but does not close the dialog. action1 only closes it
        // and makes no callback.
        action2.setOnClickListener(onClickListener);

        action1.setOnClickListener(new View.OnClickListener() {
            public void onClick (final View v){
                dialog.dismiss();}
        });
        dialog.show();
        return dialog; }

    public static void clearId(String id){
        SharedPreferences preferences = DalreTiaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        // apply writes to disk in the background, but later reads in this process already see the
        // change.
        preferences.edit().remove(id).apply();
    }

    /**
     * Saves the supplied id value
     * @param id id to save
     * @param value the value of the id
     */
    public static void saveIdValue(String id, int value){
        SharedPreferences preferences = DalreTiaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        preferences.edit().putInt(id,value).apply();

    }

    /**
     * Loads the current value of the supplied id
     * @param id
     * @return the id's value
     */
    public static int loadIdValue(String id){
        SharedPreferences preferences = DalreTiaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        // Returns -1 when the id was never saved or was removed by clearId, so a stored -1 cannot
        // be told apart from no value.
        return preferences.getInt(id, -1);
    }

    public static void saveEndpoint(String baseUrl){
        SharedPreferences preferences = DalreTiaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        // Kept under "base_url" in the same file as the integer ids.
        preferences.edit().putString("base_url", baseUrl).apply();
    }

    public static String loadEndpoint(){
        SharedPreferences preferences = DalreTiaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        // With nothing saved, the built-in default URL is returned.
        return preferences.getString("base_url", "https://api.racetiming.example/service/");
    }

    /**
     * Synchronized so that two threads making the first call cannot each create and store a
     * different random id.
     */
    public synchronized static String getUUID(Context c) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = c.getSharedPreferences(
                    "PREF_UNIQUE_ID", MODE_PRIVATE);
            uniqueID = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            // On the first run of this install a random UUID is generated and saved, so it stays
            // the same across restarts until the app data is cleared.
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * Gets the current battery percentage of the device
     * @return an integer which is a percentage of battery
     */
    public static int getBatteryPercentage(Context c) {

        // From Lollipop on, the capacity property already gives a percentage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            BatteryManager bm = (BatteryManager) c.getSystemService(BATTERY_SERVICE);
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        } else {

            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Older versions read the sticky battery broadcast. Passing a null receiver returns
            // the last broadcast without registering anything.
            Intent batteryStatus = c.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            // For example, level 45 on scale 50 gives 0.9 and then 90. If no broadcast came back,
            // both are -1, the ratio is 1.0 and the result is 100.
            double batteryPct = level / (double) scale;

            return (int) (batteryPct * 100);
        }
    }

    public static String buildUrl (String trailUrl){
        // Uses DataManager.BASE_URL rather than loadEndpoint, so the result depends on what
        // DataManager holds at call time.
        return DataManager.BASE_URL + trailUrl;
    }

    public static boolean isEmulator() {
        // Returns false on every device.
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        // Any exception, such as one from a null activity, is swallowed, so the caller never fails
        // here.
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = activity.getCurrentFocus();
            // When nothing has focus, a new View stands in so there is still a view whose window
            // token can be passed on.
            if (currentFocusedView == null) {
                currentFocusedView = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        } catch(Exception e){

        }

    }

    /**
     * Callback for showInputDialog: the accepted call receives the typed text and the canceled
     * call receives nothing. Each button tap triggers exactly one of them.
     */
    public interface InputDialogListener  {
         void onInputDialogAccepted(String input);
         void onInputDialogCanceled();
    }


}
