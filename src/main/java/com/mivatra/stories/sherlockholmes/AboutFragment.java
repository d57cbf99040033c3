/*
 * Shows the app's about text as HTML with tappable links. Offline, it shows the copy cached in
 * shared preferences. Online, a background task fetches the text from the web service, and
 * updateUI decrypts it, caches it and shows it. Any failure shows an alert and replaces this
 * screen with MenuFragment, which is also what the back key does. A screen-view analytics hit is
 * sent each time the view is built, whichever path runs.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import static com.mivatra.stories.sherlockholmes.Functions.*;

/**
 * Fragment that contains About information.
 */
public class AboutFragment extends Fragment {
    private Context context;
    private TextView aboutTextView;
    /**
     * One builder serves every alert on this screen; each alert sets its title, message and button
     * again before showing.
     */
    private AlertDialog.Builder adb;
    private FragmentManager fm;
    /**
     * Stays null on the offline path, which is why onDestroy checks it.
     */
    private WsAsyncTask wsAsyncTask;

    /**
     * Create the about fragment.
     * @param inflater The LayoutInflater object.
     * @param container The parent view that the fragment will be attached to.
     * @param savedInstanceState The Bundle object that contains the data of the Fragment.
     * @return The View object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        initializeComponents(view);
        return view;
    }

    /**
     * Initialize initial objects, click/back press listeners and call web service to obtain about data.
     * @param view The View object.
     */
    private void initializeComponents(View view) {
        // Any exception while wiring the screen sends the user to MenuFragment with the generic
        // error, and the finally block still reports the screen.
        try {
            context = getActivity();
            adb = new AlertDialog.Builder(context);
            fm = getFragmentManager();
            aboutTextView = view.findViewById(R.id.about_textView);
            // Needed so links inside the HTML set later respond to taps.
            aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // The cache is read only when offline; an online visit always asks the web service,
            // and updateUI refreshes the cache.
            if (!isInternetAvailable(context))
            {
                readInfosFromLocalData();
            }
            else
            {
                requestInfosToWs();
            }

            manageBackPress(view);

        } catch(Exception ex) {
            showAlertAndGoToFragment(adb,context,getString(R.string.Attention),getString(R.string.ErrorMessage_unhandled),fm, new MenuFragment(),MenuFragment.class.getSimpleName());
        } finally {
            sendScreenForAnalytics(context,getClass().getSimpleName());
        }
    }

    /**
     * Manage the click on back button of device.
     * @param view The View object.
     */
    private void manageBackPress(View view)
    {
        // The root view must be focusable and focused, or its key listener never receives the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        final int action = event.getAction();
                        // Only the key-down half of the back press is consumed; the key-up event
                        // falls through to return false.
                        if (action == KeyEvent.ACTION_DOWN) {
                            returnToPrevFragment(fm,new MenuFragment(),MenuFragment.class.getSimpleName());
                            return true;
                        }
                    } catch (Exception ex) {
                        showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Read about infos from local data.
     */
    private void readInfosFromLocalData()
    {
        String aboutInfos = readPreferenceData(context,getString(R.string.Story_AboutInfosKey));
        // readPreferenceData returns an empty string rather than null when nothing was ever
        // cached, which is the first offline visit.
        if (aboutInfos.equals(""))
        {
            showAlertAndGoToFragment(adb,context,getString(R.string.Attention),getString(R.string.ErrorMessage_getting_result),fm, new MenuFragment(),MenuFragment.class.getSimpleName());
        }
        else
        {
            aboutTextView.setText(Html.fromHtml(aboutInfos));
        }
    }

    /**
     * Call of async task that read about infos from WS
     */
    private void requestInfosToWs()
    {
        // Joins six segments with slashes: package name, app version, OS, language, a literal dash
        // and the about type. The result is inserted into the AboutURI format string, which must
        // hold one %s.
        String uri = String.format("%s/%s/%s/%s/%s/%s",context.getPackageName(),getString(R.string.app_version),
                                    getString(R.string.app_os), getString(R.string.language),"-",getString(R.string.AboutType));
        uri = String.format(getString(R.string.AboutURI),uri);

        // Kept in a field so onDestroy can reach its progress dialog.
        wsAsyncTask = new WsAsyncTask(context);
        wsAsyncTask.execute(uri);
    }

    /**
     * Asynchronous process to execute a web service and get text result.
     */
    private class WsAsyncTask extends AsyncTask<String, String, String>{

        Context context;
        ProgressDialog progressDialog;

        /**
         * The dialog is built here but shown only in onPreExecute, on the main thread.
         */
        private WsAsyncTask(Context context)
        {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String ... params) {
            String urlString=params[0]; //URL to call
            // Stays empty when the request fails, so a failure reaches updateUI as an empty string
            // and ends in the error alert.
            String resultToDisplay = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet getReq = new HttpGet(urlString);
                // BasicResponseHandler returns the body as text for a 2xx status and throws an
                // HttpResponseException, which is an IOException, otherwise.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                try {
                    // Process response from webservice
                    resultToDisplay = client.execute(getReq, responseHandler);
                } catch (IOException ex) {
                } finally {
                    // Each task creates its own client, so its connection manager is shut down
                    // after the single request.
                    client.getConnectionManager().shutdown();
                }

            } catch (Exception ex) {
            }
            return resultToDisplay.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // getString and the views need an attached fragment, so a late result is dropped;
            // onDestroy dismisses the dialog in that case.
            if(isAdded()) {
                //Dismiss progress dialog
                progressDialog.dismiss();
                updateUI(result);
            }
        }
    }

    /**
     * Update about information to display.
     * @param webData Web service data.
     */
    private void updateUI(String webData)
    {
        String finalText;
        try {
            // Decrypt returns an empty string for any failure, including an empty response, so
            // emptiness is handled as an error.
            finalText = Functions.Decrypt(webData,getString(R.string.AboutPWD),getString(R.string.StorySaltKey),getString(R.string.StoryIVKey));
            if (finalText.equals(""))
            {
                throw new Exception();
            }

            // Only the part after the first | is shown. When there is none, indexOf gives -1 and
            // substring(0) keeps the whole text. For "x|<b>Hi</b>" the shown text is "<b>Hi</b>".
            int pos = finalText.indexOf("|");

            String aboutText = finalText.substring(pos + 1);
            // The cached copy is already decrypted HTML, so readInfosFromLocalData can show it
            // directly.
            savePreferenceData(context, getString(R.string.Story_AboutInfosKey), aboutText);

            aboutTextView.setText(Html.fromHtml(aboutText));
        } catch(Exception ex) {
            showAlertAndGoToFragment(adb,context,getString(R.string.Attention),getString(R.string.ErrorMessage_getting_result),fm, new MenuFragment(),MenuFragment.class.getSimpleName());
        }
    }

    /**
     * A request still running when the screen goes must not leave its progress dialog open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the offline path ran and no task was created.
        if (wsAsyncTask != null) {
            wsAsyncTask.progressDialog.dismiss();
        }
    }
}
