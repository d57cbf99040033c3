/*
 * Static helpers shared by the fragments. The navigation helpers replace whatever fills
 * R.id.contentFragment, using left-side animations for going back and right-side ones for going
 * forward. The alert helpers reuse the caller's AlertDialog.Builder. Web service data arrives as
 * encrypted text that Decrypt turns into plain text, which the parsing helpers split on fixed
 * separators. The preference helpers keep text in one private SharedPreferences file. Most helpers
 * catch every exception and return a default (false, an empty list or an empty string), so callers
 * detect failure by that value, not by an exception.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains generic functions.
 */
public class Functions {

    /**
     * Display an alert with back button that goes to the fragment passed as parameter.
     * @param adb AlertDialog.Builder object.
     * @param context Context object
     * @param title The title to assign to the alert window.
     * @param message The message to assign to the alert window.
     * @param fm FragmentManager object.
     * @param destinationFragment The destination fragment when user clics OK.
     * @param fragmentTag The tag to assign to the destination fragment.
     */
    public static void showAlertAndGoToFragment(AlertDialog.Builder adb, Context context, String title,String message, FragmentManager fm, Fragment destinationFragment, String fragmentTag) {
        // A null listener makes OK simply dismiss the dialog. The builder keeps these settings, so
        // a reused builder shows the latest title and message.
        adb.setNeutralButton(context.getString(R.string.OK), null);
        adb.setTitle(title);
        adb.setMessage(message);

        //return to destination screen
        FragmentTransaction ft = fm.beginTransaction();
        // Same left-side animations as returnToPrevFragment, because this leads back to a
        // destination screen.
        ft.setCustomAnimations(R.animator.left_side_enter, R.animator.left_side_exit);

        ft.replace(R.id.contentFragment, destinationFragment, fragmentTag);
        // commit schedules the replacement rather than running it at once. The dialog is tied to
        // the context passed in, not to the fragment being replaced.
        ft.commit();

        adb.show();
    }

    /**
     * Display an alert with back button.
     * @param adb AlertDialog.Builder object.
     * @param context Context object
     * @param title The title to assign to the alert window.
     * @param message The message to assign to the alert window.
     */
    public static void showAlert(AlertDialog.Builder adb, Context context,String title,String message)
    {
        adb.setNeutralButton(context.getString(R.string.OK), null);
        adb.setTitle(title);
        adb.setMessage(message);

        adb.show();
    }

    /**
     * Replace a fragment with another.
     * @param fm FragmentManager object.
     * @param destinationFragment The new fragment to add.
     * @param fragmentTag The tag to assign to the new fragment.
     */
    public static void goToDestFragment(FragmentManager fm, Fragment destinationFragment, String fragmentTag)
    {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.right_side_enter, R.animator.right_side_exit);

        // The transaction is not added to the back stack, so the system back key does not undo it.
        // The fragments install their own back-key listeners that call returnToPrevFragment.
        ft.replace(R.id.contentFragment, destinationFragment, fragmentTag);
        ft.commit();
    }

    /**
     * Return to the previous fragment that called another one.
     * @param fm FragmentManager object.
     * @param destinationFragment The new fragment to add.
     * @param fragmentTag The tag to assign to the destination fragment.
     */
    public static void returnToPrevFragment(FragmentManager fm, Fragment destinationFragment, String fragmentTag) {
        //return to destination screen
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.left_side_enter, R.animator.left_side_exit);

        ft.replace(R.id.contentFragment, destinationFragment, fragmentTag);
        // Differs from goToDestFragment only in its animations.
        ft.commit();
    }

    /**
     * Verify if internet connectivity is available on the device.
     * @param context Context object.
     * @return Boolean value.
     */
    public static Boolean isInternetAvailable(Context context) {
        Boolean isOnline = false;
        ConnectivityManager connectivityManager = null;
        NetworkInfo networkInfo = null;

        try {
            // Any exception, such as one from a null context, leaves the result false.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when no network is active, and a network that is
            // present but not yet connected also counts as offline.
            if (networkInfo != null && networkInfo.isConnected()) {
                isOnline = true;
            }

        } catch (Exception ex) {

        }

        return isOnline;
    }

    /**
     * Build a chapter list ArrayList from the result obtained from a ws call.
     * @param data Content received from a success ws call.
     * @return ArrayList of Chapters.
     */
    public static ArrayList<Chapter> getChaptersListFromWsData(String data)
    {
        String[] chaptersArray;
        Chapter chapter;

        ArrayList<Chapter> chapterList =  new ArrayList<Chapter>();

        try{
            // Records are split on |, which is escaped because split takes a regular expression,
            // and fields are split on the § character. Each record needs at least three fields,
            // and field 1 must parse as an integer: "a§3§b" becomes new Chapter("b", "a", 3).
            chaptersArray = data.split("\\|");

            // A bad record throws out of the loop, so the records before it are kept and the rest
            // are dropped. An empty string gives one empty record and thus an empty list.
            for (int i=0;i<chaptersArray.length;i++)
            {
                String[] chapterDetails = chaptersArray[i].split("\u00A7");
                chapter = new Chapter(chapterDetails[2],chapterDetails[0],
                        Integer.parseInt(chapterDetails[1]));
                chapterList.add(chapter);
            }

        } catch(Exception ex) {
            // do nothing
        }

        return  chapterList;
    }

    /**
     * Build a product list ArrayList from the result obtained from a ws call.
     * @param data Content received from a success ws call.
     * @return ArrayList of Product.
     */
    public static ArrayList<Product> getProductListFromWsData(String data)
    {
        String[] productArray;
        Product product;

        ArrayList<Product> products =  new ArrayList<Product>();

        try{
            // Records are split on ; and fields on |. Each record needs at least five fields;
            // fields 1, 4 and 2 are passed in that order, and fields 0 and 3 are ignored.
            // "p0|p1|p2|p3|p4" gives new Product("p1", "p4", "p2").
            productArray = data.split(";");

            // As with chapters, the first bad record ends parsing and keeps the products built so
            // far.
            for (int i=0;i<productArray.length;i++)
            {
                String[] productDetails = productArray[i].split("\\|");
                product = new Product(productDetails[1],productDetails[4],productDetails[2]);

                products.add(product);
            }

        } catch(Exception ex) {
            // do nothing
        }

        return  products;
    }

    /**
     * Verify there is new chapters available. That is, received last modified date from a ws call is
     * different than stored on the device.
     * @param lastModifiedDate Last saved on device.
     * @param data Content received from a success ws call.
     * @return Boolean value.
     */
    public static Boolean newChaptersFound(String lastModifiedDate, String data)
    {
        Boolean newChaptersFound = false;
        String lastModifiedDateFromWs;
        String[] webData;

        try{
            // The date is the text before the first %, the same field ChaptersFragment.updateUI
            // reads as data[0]. Text with no % is compared whole.
            webData = data.split("%");
            lastModifiedDateFromWs = webData[0];

            // Any difference counts as new, whether the web date is newer or older. A null
            // lastModifiedDate throws and gives false.
            newChaptersFound = !lastModifiedDate.equals(lastModifiedDateFromWs);

        } catch(Exception ex) {
            // do nothing
        }

        return newChaptersFound;
    }

    /**
     * Verify there is new products available. That is, received last modified date from a ws call is
     * different than stored on the device.
     * @param lastModifiedDate Last modified date saved on device.
     * @param data Content received from a success ws call.
     * @return Boolean value.
     */
    public static Boolean newProductsFound(String lastModifiedDate, String data)
    {
        Boolean newProductsFound = false;
        String lastModifiedDateFromWs;
        String[] webData;

        try{
            // Here the date is the text before the first § character, not before %.
            webData = data.split("\u00A7");
            lastModifiedDateFromWs = webData[0];

            newProductsFound = !lastModifiedDate.equals(lastModifiedDateFromWs);

        } catch(Exception ex) {
            // do nothing
        }

        return newProductsFound;
    }

    /**
     * Stores a text in shared preferences.
     * @param context Context object.
     * @param preferenceKey The alias of text to store.
     * @param content Text to store.
     */
    public static void savePreferenceData(Context context, String preferenceKey, String content)
    {
        String preferenceName = context.getResources().getString(R.string.Story_SharedPreferencesName);
        // All keys live in one private preferences file named by a string resource, which
        // readPreferenceData opens as well.
        SharedPreferences settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferenceKey,content);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }

    /**
     * Builds Chapters fragment bundled with SendWsCall parameter.
     * This is used when ChaptersFragment is load from other fragments.
     * @param context Context object.
     * @param sendWsCall Determines if WS should be invoked or local data should be used.
     * @return ChaptersFragment object.
     */
    public static ChaptersFragment buildChaptersFragment(Context context, Boolean sendWsCall)
    {
        Bundle bundle = new Bundle();
        // Stored under the key ChaptersFragment reads in initializeComponents; a null sendWsCall
        // throws when it is unboxed here.
        bundle.putBoolean(context.getResources().getString(R.string.SendWsCallKey), sendWsCall);

        ChaptersFragment chaptersFragment = new ChaptersFragment();
        chaptersFragment.setArguments(bundle);

        return chaptersFragment;
    }

    /**
     * Converts normal pixels size to scale pixels size
     * @param context Context object.
     * @param pixels Value to convert.
     * @return float value with pixel scale size.
     */
    public static float pixelToScaledPixel(Context context,float pixels)
    {
        float scale = context.getResources().getDisplayMetrics().scaledDensity; // Get the display density
        // For example, 30 pixels at a scaledDensity of 2.0 gives 15.
        return pixels/scale; // Convert the pixel values by dividing with the scale
    }

    /**
     * Read text from shared preferences.
     * @param context Context object.
     * @param preferenceKey The alias of saved text to obtain.
     * @return String content saved on shared preferences.
     */
    public static String readPreferenceData(Context context, String preferenceKey)
    {
        String preferenceName = context.getResources().getString(R.string.Story_SharedPreferencesName);
        SharedPreferences shPref = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        String userPrefs = shPref.getString(preferenceKey, null);
        // A missing key yields an empty string, never null, so callers can call equals on the
        // result directly.
        if (userPrefs == null) {
            userPrefs = "";
        }

        return userPrefs;
    }

    /**
     * Verify if no adv purchase was made.
     * @param context Context object.
     * @return Boolean value.
     */
    public static Boolean noAdvPurchased(Context context) {
        Boolean result = false;

        String noAVPurchased = Functions.readPreferenceData(context, context.getResources().getString(R.string.Story_NoAdvPurchasedKey));
        // True only for a stored Y or y; a missing key reads as empty and gives false.
        if (noAVPurchased.equalsIgnoreCase("Y")) {
            result = true;
        }

        return result;
    }

    /**
     * Decrypt a string and returns its plainText.
     * @param input Encrypted string.
     * @param password Password used for encryption.
     * @param salt Salt key used for decryption.
     * @param IV Initialization Vector used for decryption.
     * @return String
     */
    public static String Decrypt(String input, String password, String salt,String IV)
    {
        String decryptedResult;

        try
        {
            // strip off the quotes
            input = input.substring(1);
            // Input shorter than two characters throws in one of these substring calls and yields
            // an empty result.
            input = input.substring(0, input.length() - 1);

            // base64 decode of cipherText
            byte[] cipherTextBytes = Base64.decode(input, Base64.DEFAULT);

            // Salt and IV are used as their ASCII bytes; for AES the IV must be 16 bytes, or
            // cipher.init throws.
            byte[] saltBytes = salt.getBytes("US-ASCII");
            byte[] ivBytes = IV.getBytes("US-ASCII");

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            // PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit output, so the derived key is
            // an AES-256 key. Encryption must have used the same password, salt and IV.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), saltBytes, 1000, 256);

            SecretKey secret = factory.generateSecret(pbeKeySpec);
            SecretKey secretKey = new SecretKeySpec(secret.getEncoded(), "AES");

            // With NoPadding the decoded ciphertext must be a multiple of 16 bytes long, or
            // doFinal throws. No padding is removed, so any filler bytes at the end stay in the
            // plain text.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

            decryptedResult = new String( cipher.doFinal(cipherTextBytes), "UTF-8" );

        }
        catch(Exception ex)
        {
            // Every failure, from bad Base64 to a cipher error, collapses into an empty string
            // that callers treat as an error.
            decryptedResult = "";
        }

        // Removes every NUL character from the result, including zero bytes left at the end of the
        // last block.
        return decryptedResult.replaceAll("\0","");
    }

    /**
     * Send analytics data to Google Analytics
     * @param context Context object
     * @param screenName Screen name
     */
    public static void sendScreenForAnalytics(Context context, String screenName)
    {
        try {
            // Requires the application class to be SherlockApp; otherwise the cast throws and the
            // hit is skipped.
            SherlockApp application = (SherlockApp) context.getApplicationContext();
            Tracker mTracker = application.getDefaultTracker();

            // The screen name is set on the tracker itself, so it stays in place for later hits
            // sent through the same tracker.
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ex)
        {
            // do nothing
        }
    }

    /**
     * Send analytics action data to Google Analytics
     * @param context Context object
     * @param action Action name
     * @param category Action category name
     */
    public static void sendActionForAnalytics(Context context, String action, String category)
    {
        try {
            // Sends an event with category and action only; the four-argument overload adds a
            // label.
            SherlockApp application = (SherlockApp) context.getApplicationContext();
            Tracker mTracker = application.getDefaultTracker();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }catch (Exception ex)
        {
            // do nothing
        }
    }

    /**
     * Send analytics action label data to Google Analytics
     * @param context Context object
     * @param action Action name
     * @param category Action category name
     * @param label Action label name
     */
    public static void sendActionForAnalytics(Context context, String action, String category,String label)
    {
        try {
            // ChaptersFragment uses this overload, passing the chapter number as the label.
            SherlockApp application = (SherlockApp) context.getApplicationContext();
            Tracker mTracker = application.getDefaultTracker();

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } catch (Exception ex)
        {
            // do nothing
        }
    }
}
