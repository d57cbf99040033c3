/*
 * Shows a list of products fetched from a web endpoint and opens the chosen product's link in a
 * browser. On creation it checks connectivity; with no connection, or on any setup error, it shows
 * an alert and returns to the menu. Otherwise it takes over the back key and starts a WsAsyncTask.
 * After decryption, the response is split into a last-modified date, which is saved to preferences
 * for MenuFragment's new-products check, and the product data that fills the list.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProductsFragment extends Fragment{

    private Context context;
    private AlertDialog.Builder adb;
    private FragmentManager fm;
    private ListView products_listview;
    private WsAsyncTask wsAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.products_fragment, container, false);
        initializeComponents(view);
        return view;
    }

    private void initializeComponents(View view){
        try{
            this.context = getActivity();
            this.adb = new AlertDialog.Builder(this.context);
            this.fm = getFragmentManager();

            products_listview = view.findViewById(R.id.products_listview);

            // Back-key handling is installed only on the connected path below.
            if(!Functions.isInternetAvailable(this.context)){
                Functions.showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_internet_unavailable), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
            }else{
                manageBackPress(view);
                getProductsList();
            }
        }catch(Exception e){
            Functions.showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
        }finally{
            // Runs in finally, so analytics records the screen on every path, including the error
            // paths.
            Functions.sendScreenForAnalytics(context, this.getClass().getSimpleName());
        }
    }

    /**
     * Builds the same package/OS path and ProductsURI URL that MenuFragment.checkForNewProducts
     * uses, and keeps the task in a field for onDestroy.
     */
    private void getProductsList(){
        String packageName = this.context.getPackageName();
        String subPath = String.format("%s/%s", packageName, getString(R.string.app_os));
        String subUri = String.format(getString(R.string.ProductsURI), subPath);

        this.wsAsyncTask = new WsAsyncTask(this.context);
        wsAsyncTask.execute(subUri);
    }

    /**
     * Every failure lands in the catch, which alerts and returns to the menu. That covers an empty
     * decryption result, the NoAvailableData marker, a response without the separator and a parse
     * error. The two explicit throws exist only to send those first two cases there.
     */
    private void updateUI(String resultToDisplay){
        try{
            String finalResult = Functions.Decrypt(resultToDisplay, getString(R.string.ProductsPWD), getString(R.string.StorySaltKey), getString(R.string.StoryIVKey));

            if (finalResult.equals("")) {
                throw new Exception();
            } else if (finalResult.equals(getString(R.string.NoAvailableData))) {
                throw new Exception();
            } else {
                // Splits on the section sign (U+00A7): element 0 is the date and element 1 the
                // product data, so "D§P" gives date "D" and data "P". Without a separator the
                // array has one element, and reading index 1 throws.
                String[] splitResult = finalResult.split("\u00A7");
                String productsLastModifiedDate = splitResult[0];

                // The date is saved before the product data is parsed, so it stays stored even if
                // the steps below fail.
                Functions.savePreferenceData(this.context, getString(R.string.Story_ProductsLastModifiedDateKey), productsLastModifiedDate);

                String productsData = splitResult[1];
                ArrayList<Product> productArrayList = Functions.getProductListFromWsData(productsData);
                ProductListAdapter productListAdapter = new ProductListAdapter(this.context, R.layout.product_item, productArrayList);
                products_listview.setAdapter(productListAdapter);

                // The click listener is attached only after the list has an adapter.
                setProductsListViewItemListener(products_listview);
            }
        }catch(Exception e){
            Functions.showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_getting_result), fm, new MenuFragment(), MenuFragment.class.getSimpleName());
        }
    }

    private void setProductsListViewItemListener(ListView listView){
        listView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                try{
                    // The cast holds because the list's adapter is a ProductListAdapter over
                    // Product items.
                    Product product = (Product)parent.getItemAtPosition(position);
                    goToWebPage(product.getUrl());

                    // Sent after the browser launch, so a launch that throws skips this event.
                    Functions.sendActionForAnalytics(context, "ButtonPress", "Recommended Apps", product.getName());
                 }catch(Exception e){

                }
            }
        });
    }

    private void goToWebPage(String url){
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * Makes the root view focusable and gives it focus so it receives key events. On the back
     * key's ACTION_DOWN it replaces this screen with a new MenuFragment and consumes the event.
     * Other keys, and the back key's up event, return false and get default handling.
     */
    private void manageBackPress(View view){
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if (keyCode == KeyEvent.KEYCODE_BACK ){
                    try{
                        if(event.getAction() == KeyEvent.ACTION_DOWN){
                            Functions.returnToPrevFragment(fm, new MenuFragment(), MenuFragment.class.getSimpleName());
                            return true;
                        }
                    }catch(Exception e){
                        Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Same request logic as MenuFragment's task, except that this one always shows its progress
     * dialog while loading.
     */
    private class WsAsyncTask extends AsyncTask<String, String, String>{
        Context context;
        ProgressDialog progressDialog;

        private WsAsyncTask(Context context){
            this.context = context;
            this.progressDialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params){
            String resultToDisplay = "";
            String urlString = params[0];

            try{
                HttpClient client = new DefaultHttpClient();
                HttpGet getReq = new HttpGet(urlString);

                ResponseHandler<String> handler = new BasicResponseHandler();

                try{
                    resultToDisplay = client.execute(getReq, handler);
                }catch(IOException e){
                    resultToDisplay = "";
                }finally{
                    client.getConnectionManager().shutdown();
                }
            }catch(Exception e){
                resultToDisplay = "";
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String resultToDisplay){
            // Skipped once the fragment is detached, because updateUI needs getString and the host
            // activity.
            if(isAdded()){
                progressDialog.dismiss();
                updateUI(resultToDisplay);
            }
        }
    }

    /**
     * A request still running when the screen goes must not leave its progress dialog open.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The field is still null when the no-connection or error path ran before getProductsList
        // created a task.
        if(this.wsAsyncTask != null){
            this.wsAsyncTask.progressDialog.dismiss();
        }
    }
}
