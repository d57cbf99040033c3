/*
 * Lists the story's chapters and opens a StoryFragment for the one tapped. A SendWsCall argument
 * chooses the source. True fetches encrypted data from the web service in a background task; false
 * replays the last downloaded response saved in shared preferences. Both paths end in updateUI,
 * which decrypts the data, splits it into a modification date, an info text and the chapter
 * records, and fills the list. Only web results are written back to the cache, along with their
 * date. Without a connection, or on any failure, an alert is shown and MenuFragment replaces this
 * screen.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import static com.mivatra.stories.sherlockholmes.Functions.*;

/**
 * Fragment that contains story chapters list.
 */
public class ChaptersFragment extends Fragment {
    public boolean isSendWsCall() {
        return sendWsCall;
    }

    /**
     * A value set here before the view is created is overwritten from the fragment arguments in
     * initializeComponents, so the arguments decide the source.
     */
    public void setSendWsCall(boolean sendWsCall) {
        this.sendWsCall = sendWsCall;
    }

    /**
     * Defaults to true, but initializeComponents always replaces it with the boolean stored under
     * SendWsCallKey.
     */
    private boolean sendWsCall = true;
    private Context context;
    private AlertDialog.Builder adb;
    ListView chaptersListView;
    TextView chapterInfoTextView;
    private FragmentManager fm;
    /**
     * Null when the cached path ran and no task was created; onDestroy checks for that.
     */
    private WsAsyncTask wsAsyncTask;

    /**
     * Create the chapters fragment.
     * @param inflater The LayoutInflater object.
     * @param container The parent view that the fragment will be attached to.
     * @param savedInstanceState The Bundle object that contains the data of the Fragment.
     * @return The View object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chapters_fragment, container, false);
        initializeComponents(view);
        return view;
    }

    /**
     * Initialize initial objects, click/back press listeners and call web service to obtain chapter lists.
     * @param view The View object.
     */
    private void initializeComponents(View view) {
        try {
            context = getActivity();
            adb = new AlertDialog.Builder(context);
            fm = getFragmentManager();
            chaptersListView = view.findViewById(R.id.chapter_listview);
            chapterInfoTextView = view.findViewById(R.id.chapters_info_textview);

            // The fragment must be created with arguments, as buildChaptersFragment does. Without
            // them getArguments returns null, this line throws and the unhandled-error alert is
            // shown. A missing key reads as false.
            sendWsCall = getArguments().getBoolean(getString(R.string.SendWsCallKey));

            // The connection check comes first even when cached data would be used, so an offline
            // device never reaches the cached list.
            if (!isInternetAvailable(context)) {
                showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
            } else {
                // The back-key listener is installed only on this online path.
                manageBackPress(view);

                requestStoryChapters(sendWsCall);
            }

        } catch (Exception ex) {
            showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
        } finally {
            sendScreenForAnalytics(context, getClass().getSimpleName());
        }
    }

    /**
     * Requests story chapters to WS or from local data.
     * @param sendWsCall Determines if our WS should be invoked or local data should be used.
     */
    private void requestStoryChapters(boolean sendWsCall) {

        // If true, it forces the WS call
        if (sendWsCall) {
            // Joins four segments with slashes: package name, app version, OS and language. The
            // result is inserted into the ChaptersURI format string.
            String uri = String.format("%s/%s/%s/%s", context.getPackageName(), getString(R.string.app_version),
                    getString(R.string.app_os), getString(R.string.language));
            uri = String.format(getString(R.string.ChaptersURI), uri);

            wsAsyncTask = new WsAsyncTask(context);
            wsAsyncTask.execute(uri);

        } else {
            // The cached value is the raw encrypted response, so it goes through the same
            // decryption as fresh data. If nothing was saved it is an empty string, and updateUI
            // ends in the error alert.
            String webData = readPreferenceData(context, getString(R.string.Story_LastDownloadedChaptersKey));
            updateUI(webData);
        }
    }

    /**
     * Asynchronous process to execute a web service and get text result.
     */
    private class WsAsyncTask extends AsyncTask<String, String, String> {

        Context context;
        ProgressDialog progressDialog;

        private WsAsyncTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; //URL to call
            // Stays empty on any failure; updateUI then receives an empty string and shows the
            // error alert.
            String resultToDisplay = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet getReq = new HttpGet(urlString);
                // BasicResponseHandler throws for a non-2xx status, which the IOException catch
                // absorbs.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                try {
                    // Process response from webservice
                    resultToDisplay = client.execute(getReq, responseHandler);
                } catch (IOException ex) {
                } finally {
                    // Shut down after the one request because each task creates its own client.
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
            if (isAdded()) {
                //Dismiss progress dialog
                progressDialog.dismiss();
                updateUI(result);
            }
        }
    }

    /**
     * Update chapter list and information to display.
     * @param webData Web service data.
     */

    private void updateUI(String webData) {
        String decryptedData;
        String lastModifiedDate;

        try {
            decryptedData = Functions.Decrypt(webData, getString(R.string.ChaptersPWD), getString(R.string.StorySaltKey), getString(R.string.StoryIVKey));
            // Decrypt reports any failure, including empty input, as an empty string.
            if (decryptedData.equals("")) {
                throw new Exception();
            }

            // The decrypted text holds three %-separated fields: date, info text and chapter
            // records, so "D%Info%R" gives D, Info and R. Fewer than three fields throws an index
            // exception that ends in the error alert.
            String[] data = decryptedData.split("%");
            lastModifiedDate = data[0];
            // The info text is set before the records are parsed; a later failure still replaces
            // the screen.
            chapterInfoTextView.setText(data[1]);

            // A malformed record ends parsing without an exception, so the list may be shorter
            // than the data.
            ArrayList<Chapter> chapterArrayList = getChaptersListFromWsData(data[2]);

            ChapterListAdapter adapter = new ChapterListAdapter(context, R.layout.chapter_list_item, chapterArrayList);
            chaptersListView.setAdapter(adapter);

            // set chapterListView click listener
            setChaptersListViewItemListener(chaptersListView);

            // If it had call ws, then update shared preferences data
            if (sendWsCall) {
                // Only a real web call refreshes the cache; replaying cached data leaves it
                // untouched. The undecrypted webData is stored, which is the form
                // requestStoryChapters reads back.
                savePreferenceData(context, getString(R.string.Story_ChaptersLastModifiedDateKey), lastModifiedDate);

                // last downloaded chapters data
                savePreferenceData(context, getString(R.string.Story_LastDownloadedChaptersKey), webData);
            }
        } catch (Exception ex) {
            showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_getting_result), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
        }
    }

    /**
     * Manage item click on list chapters screen.
     * @param chaptersListView The ListView of chapters to display.
     */
    private void setChaptersListViewItemListener(ListView chaptersListView) {
        chaptersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Check internet connection
                    if (isInternetAvailable(context)) {
                        Chapter chapter = (Chapter) parent.getItemAtPosition(position);
                        // Sends a ButtonPress event in the ChaptersList category, labelled with
                        // the chapter number.
                        sendActionForAnalytics(context, "ButtonPress", "ChaptersList", chapter.getChapterNumber().toString());
                        StoryFragment storyFragment = new StoryFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.ChapterIdBoundleKey), chapter.getId());
                        bundle.putString(getString(R.string.ChapterTitleBoundleKey), chapter.getTitle());
                        storyFragment.setArguments(bundle);
                        // Forward navigation uses the right-side animations, unlike the left-side
                        // ones of the back key.
                        goToDestFragment(fm, storyFragment, StoryFragment.class.getSimpleName());
                    } else {
                        showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable));
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Manage the click on back button of device.
     * @param view The View object.
     */
    private void manageBackPress(View view) {
        // The root view must be focusable and focused so its key listener receives the back key.
        // Only the key-down event is consumed.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        final int action = event.getAction();
                        if (action == KeyEvent.ACTION_DOWN) {
                            returnToPrevFragment(fm, new MenuFragment(), MenuFragment.class.getSimpleName());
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
     * A request still running when the screen goes must not leave its progress dialog open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the cached path ran.
        if (wsAsyncTask != null) {
            wsAsyncTask.progressDialog.dismiss();
        }
    }
}
