/*
 * Builds the main menu screen. Each button either navigates to another fragment, opens an activity
 * or opens a browser page, and two background requests ask web endpoints whether newer chapters or
 * products exist. initializeComponents binds every button, hides the two "new" buttons and then
 * starts one WsAsyncTask per check. Each task carries a call type, which updateUI uses to route
 * the response to the chapter or product handler. That handler decrypts the body and compares it
 * with a last-modified date kept in preferences, and shows its button only when a stored date
 * exists and the comparison reports newer data. Every click handler turns an unexpected exception
 * into a generic alert.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MenuFragment extends Fragment{

    /**
     * Host activity, captured once in initializeComponents and shared by the click handlers, the
     * URL builders and the background tasks.
     */
    private Context context;
    private FragmentManager fm;
    /**
     * A single builder reused for every alert raised from this screen.
     */
    private AlertDialog.Builder adb;
    private Button read_button;
    private Button about_button;
    private Button products_button;
    private Button rate_button;
    private Button new_chapters_button;
    private Button new_products_button;
    /**
     * Reassigned on each click of the read or new-chapters button to the freshly built chapters
     * screen.
     */
    private ChaptersFragment chaptersFragment;
    private Button remove_adv_button;
    private Boolean newChaptersFound;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        initializeComponents(view);
        return view;
    }

    private void initializeComponents(View view){
        try{
            this.context = getActivity();
            this.fm = getFragmentManager();
            this.adb = new AlertDialog.Builder(this.context);

            read_button = view.findViewById(R.id.read_button);
            about_button = view.findViewById(R.id.about_button);
            products_button = view.findViewById(R.id.products_button);
            remove_adv_button = view.findViewById(R.id.remove_adv_button);
            rate_button = view.findViewById(R.id.rate_button);
            new_chapters_button = view.findViewById(R.id.new_chapters_button);
            new_products_button = view.findViewById(R.id.new_product_button);

            // Both "new" buttons start hidden, so nothing is highlighted until a background check
            // finds newer data.
            new_chapters_button.setVisibility(View.GONE);
            new_products_button.setVisibility(View.GONE);

            read_button.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                   try{
                       // The read, products and both "new" buttons check connectivity first;
                       // without it they only show the internet-unavailable alert.
                       if(Functions.isInternetAvailable(context)){
                           // The new-chapters button makes this same call with the same argument,
                           // so both buttons lead to an identical chapters screen.
                           chaptersFragment = Functions.buildChaptersFragment(context, true);
                           // The fragment's simple class name is passed as its tag.
                           Functions.goToDestFragment(fm, chaptersFragment, ChaptersFragment.class.getSimpleName());
                       }else{
                           Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable));
                       }
                   }catch(Exception e){
                       Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                   }
               }
            });

            about_button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try{
                        Functions.goToDestFragment(fm, new AboutFragment(), AboutFragment.class.getSimpleName());
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                    }
                }
            });

            remove_adv_button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try{
                        Intent intent = new Intent(getActivity(), RemoveAdvertisingActivity.class);
                        startActivity(intent);
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                    }
                }
            });

            products_button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try{
                        if(Functions.isInternetAvailable(context)){
                            Functions.goToDestFragment(fm, new ProductsFragment(), ProductsFragment.class.getSimpleName());
                        }else{
                            Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable));
                        }
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                    }
                }
            });

            // Acts exactly like the read button; being visible only draws attention to new content
            // and does not open a different screen.
            new_chapters_button.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                   try{
                       if(Functions.isInternetAvailable(context)){
                           chaptersFragment = Functions.buildChaptersFragment(context, true);
                           Functions.goToDestFragment(fm, chaptersFragment, ChaptersFragment.class.getSimpleName());
                       }else{
                           Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable));
                       }
                   }catch(Exception e){
                       Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                   }
               }
            });

            // Acts exactly like the products button.
            new_products_button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try{
                        if(Functions.isInternetAvailable(context)){
                            Functions.goToDestFragment(fm, new ProductsFragment(), ProductsFragment.class.getSimpleName());
                        }else{
                            Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable));
                        }
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                    }
                }
            });

            rate_button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    try{
                        // If no app can handle the rate URI, startActivity throws and the catch
                        // below shows the generic alert.
                        goToWebPage(getString(R.string.RateURI));
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                    }
                }
            });

            // Started only after every listener is attached and the "new" buttons are hidden;
            // results come back later on the main thread through WsAsyncTask.onPostExecute.
            checkForNewChapters();
            checkForNewProducts();

        }catch(Exception e) {

        }finally{
            // Runs in finally, so the screen is reported to analytics even when setup throws part
            // way.
            Functions.sendScreenForAnalytics(context, this.getClass().getSimpleName());
        }
    }

    /**
     * Joins package name, app version, OS and language with slashes and substitutes that path into
     * the ChaptersURI format string; for a package "a.b" with values v, os and lang the path is
     * "a.b/v/os/lang". The request runs without a progress dialog and is tagged with the chapter
     * call type.
     */
    private void checkForNewChapters(){
        try{
            String packageName = this.context.getPackageName();
            String subPath = String.format("%s/%s/%s/%s", packageName, getString(R.string.app_version), getString(R.string.app_os), getString(R.string.language));
            String subUri = String.format(getString(R.string.ChaptersURI), subPath);

            WsAsyncTask wsAsyncTask = new WsAsyncTask(this.context, false, getString(R.string.ChapterType));
            wsAsyncTask.execute(subUri);
        }catch(Exception e){

        }
    }

    /**
     * Uses only the package name and OS, built the same way as ProductsFragment.getProductsList,
     * so both screens query the same products URL.
     */
    private void checkForNewProducts(){
        try{
            String packageName = this.context.getPackageName();
            String subPath = String.format("%s/%s", packageName, getString(R.string.app_os));
            String subUri = String.format(getString(R.string.ProductsURI), subPath);

            WsAsyncTask wsAsyncTask = new WsAsyncTask(this.context, false, getString(R.string.ProductType));
            wsAsyncTask.execute(subUri);
        }catch(Exception e){

        }
    }

    /**
     * Compares the task's call type, ignoring case, with the ChapterType and ProductType strings;
     * a type matching neither is ignored. Both sides come from the same string resources that
     * tagged the tasks, so the routing stays consistent if those values change.
     */
    private void updateUI(String resultToDisplay, String callType){
        try{
            if(callType.equalsIgnoreCase(getString(R.string.ChapterType))){
                updateNewChaptersUI(resultToDisplay);
            }else if(callType.equalsIgnoreCase(getString(R.string.ProductType))){
                updateNewProductsUI(resultToDisplay);
            }
        }catch(Exception e){

        }
    }

    /**
     * Hides the button first, so an empty decryption result, a missing stored date, a "not newer"
     * answer or any exception all leave it hidden.
     */
    private void updateNewChaptersUI(String resultToDisplay){
        try{
            this.new_chapters_button.setVisibility(View.GONE);

            // Uses the chapters password with the same salt and IV keys that the product handler
            // uses.
            String finalResult = Functions.Decrypt(resultToDisplay, getString(R.string.ChaptersPWD), getString(R.string.StorySaltKey), getString(R.string.StoryIVKey));

            if(!finalResult.equals("")){
                String chaptersLastModifiedDate = Functions.readPreferenceData(this.context, getString(R.string.Story_ChaptersLastModifiedDateKey));

                // With no stored date yet (an empty string) there is nothing to compare, so the
                // button stays hidden.
                if(!chaptersLastModifiedDate.equals("")){
                    if (Functions.newChaptersFound(chaptersLastModifiedDate, finalResult)){
                        this.new_chapters_button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch(Exception e){

        }
    }

    /**
     * Mirrors updateNewChaptersUI for products: the button is hidden first and shown only when a
     * stored date exists and newProductsFound reports true.
     */
    private void updateNewProductsUI(String resultToDisplay){
        try{
            this.new_products_button.setVisibility(View.GONE);

            String finalResult = Functions.Decrypt(resultToDisplay, getString(R.string.ProductsPWD), getString(R.string.StorySaltKey), getString(R.string.StoryIVKey));

            if(!finalResult.equals("")){
                // ProductsFragment.updateUI saves this key after a successful product load.
                String productsLastModifiedDate = Functions.readPreferenceData(this.context, getString(R.string.Story_ProductsLastModifiedDateKey));

                if(!productsLastModifiedDate.equals("")){
                    if (Functions.newProductsFound(productsLastModifiedDate, finalResult)){
                        this.new_products_button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch(Exception e){

        }
    }

    /**
     * Sends an ACTION_VIEW intent for the URL to whichever app handles it. Every caller wraps this
     * in a try block, so a failed launch becomes an alert there.
     */
    private void goToWebPage(String url){
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * Runs one HTTP GET off the main thread and returns the body together with the call type it
     * was built with. Any failure yields an empty string rather than an exception, and that string
     * reaches updateUI like any other body.
     */
    private class WsAsyncTask extends AsyncTask<String, String, String> {
        Context context;
        ProgressDialog progressDialog;
        Boolean showProgressBar;
        String callType;

        private WsAsyncTask(Context context, Boolean showProgressBar, String callType) {
            this.context = context;
            // The dialog is created even when it will not be shown, so onPostExecute can dismiss
            // it without checking the flag.
            this.progressDialog = new ProgressDialog(this.context);
            this.showProgressBar = showProgressBar;
            this.callType = callType;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(getString(R.string.Loading));
            if (this.showProgressBar) {
                this.progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String resultToDisplay = "";
            // Only the first URL passed to execute is used.
            String urlString = params[0];

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet getReq = new HttpGet(urlString);

                ResponseHandler<String> handler = new BasicResponseHandler();

                try {
                    // BasicResponseHandler returns the body as a string for 2xx statuses and
                    // throws HttpResponseException, an IOException, for any other status, so
                    // non-success responses also end as an empty string.
                    resultToDisplay = client.execute(getReq, handler);
                } catch (IOException e) {
                    resultToDisplay = "";
                } finally {
                    // Shutdown sits in finally so the connection manager is released whether or
                    // not execute threw.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                resultToDisplay = "";
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String resultToDisplay) {
            // Skipped when the fragment is no longer attached, because updateUI calls getString
            // and changes views, and both need the host activity.
            if (isAdded()) {
                this.progressDialog.dismiss();
                updateUI(resultToDisplay, this.callType);
            }
        }
    }
}
