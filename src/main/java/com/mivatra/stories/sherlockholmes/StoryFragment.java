/*
 * Shows one story chapter and pages through it. On view creation it reads the chapter id and title
 * from the fragment arguments, restores the saved text size, hooks the back key, asks the billing
 * helper whether the no-ads item is owned, and starts a background HTTP download of the chapter.
 * The response goes through Functions.Decrypt in updateUI. The remaining text is rendered as HTML,
 * and only then do the footer buttons get listeners. Touch scrolling is blocked, so reading moves
 * page by page through the next and prev buttons. Banner and interstitial ads load only when no
 * no-ads purchase is found, and setup or load errors show an alert that returns to the chapter
 * list.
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mivatra.stories.sherlockholmes.billingutils.IabHelper;
import com.mivatra.stories.sherlockholmes.billingutils.IabResult;
import com.mivatra.stories.sherlockholmes.billingutils.Inventory;
import com.mivatra.stories.sherlockholmes.billingutils.Purchase;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class StoryFragment extends Fragment {
	
	private ImageView next_button, prev_button, increase_textSize_button, decrease_textSize_button;
	private TextView story_textView, page_title;
	private LinearLayout footer_layout;
	private ScrollView story_scroll_view;
	private AdView adv_banner;
	/**
	 * lastPosition is the offset the last button press asked for, and scrollPosition is the offset
	 * the ScrollView actually reached; the next button compares them to detect the end of the
	 * chapter.
	 */
	private int lastPosition, scrollPosition, nextPosition;
	private FragmentManager fm;
	private Context context;
	private AlertDialog.Builder adb;
	private ChaptersFragment chaptersFragment;
	private String chapterId, chapterTitle;
	private InterstitialAd interstitialAd;
	/**
	 * Set only after an interstitial is really shown, so each fragment instance shows at most one
	 * from the end-of-chapter path.
	 */
	private boolean isInterstitialAlreadyShown;
	
	private IabHelper mHelper;
	/**
	 * Left null until a billing callback assigns it.
	 */
	private Boolean noAdvPurchased;
	/**
	 * Kept so onDestroy can reach the dialog of a download still running.
	 */
	private WsAsyncTask getResponseAsyncTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.story_fragment, container, false);
		
		initializeComponents(view);
		return view;
	}
	
	private void initializeComponents(View view){
		try{
			lastPosition = 0;
			nextPosition = 0;
			isInterstitialAlreadyShown = false;
			context = getActivity();
			adv_banner = view.findViewById(R.id.advBanner);
			fm = getFragmentManager();
			adb = new AlertDialog.Builder(context);
			footer_layout = view.findViewById(R.id.footer_layout);
			story_scroll_view = view.findViewById(R.id.story_scroll_view);
			next_button = view.findViewById(R.id.next_button);
			prev_button = view.findViewById(R.id.prev_button);
			increase_textSize_button = view.findViewById(R.id.increase_textSize_button);
			decrease_textSize_button = view.findViewById(R.id.decrease_textSize_button);
			story_textView = view.findViewById(R.id.story_textView);
			page_title = view.findViewById(R.id.page_title);
			// Arguments are required; if they are missing, the exception is caught below and the
			// user is sent back to the chapter list.
			chapterId = getArguments().getString(getString(R.string.ChapterIdBoundleKey));
			chapterTitle = getArguments().getString(getString(R.string.ChapterTitleBoundleKey));
			page_title.setText(chapterTitle);
			// Built before any failing step so the back key and the error paths both have a
			// fragment to return to.
			chaptersFragment = Functions.buildChaptersFragment(context, false);
			disableTouchScrollView(story_scroll_view);
			setLastTextDimension();
			manageBackPress(view);
			checkAdvertisingState();
			// Started last, once every view and helper it relies on is assigned.
			readStory(chapterId);
		}
		catch (Exception exception){
			Functions.showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled), fm, chaptersFragment, ChaptersFragment.class.getSimpleName());
		}
		finally{
			// Runs in finally, so the screen is reported whether or not setup failed.
			Functions.sendScreenForAnalytics(context, getClass().getSimpleName());
		}
	}
	
	private void initializeAdv(){
		requestAdvBanner();
		loadInterstitialAd();
	}
	
	/**
	 * The value is stored with Float.toString by the size buttons. An empty value means nothing
	 * was saved yet, and an unparsable one is ignored, which keeps the layout's default size.
	 */
	private void setLastTextDimension(){
		try{
			String lastDimension = Functions.readPreferenceData(context, getString(R.string.Story_TextDimensionKey));
			if(!lastDimension.equals("")){
				float textDimension = Float.parseFloat(lastDimension);
				story_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDimension);
			}
		}
		catch (Exception exception){
			
		}
	}
	
	private void checkAdvertisingState(){
		try{
			// Setup finishes asynchronously, and the listener decides whether ads load.
			mHelper = new IabHelper(context, getString(R.string.LicenseKey));
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					// When the billing service cannot be set up, the decision comes from
					// Functions.noAdvPurchased instead of the store inventory.
					if (!result.isSuccess()){
						noAdvPurchased = Functions.noAdvPurchased(context);
						if(!noAdvPurchased){
							initializeAdv();
						}
						else{
							adv_banner.setVisibility(View.GONE);
						}
					}
					else{
						mHelper.queryInventoryAsync(queryInventoryListener);
					}
				}
			});
		}
		catch (Exception exception){
			
		}
	}
	
	/**
	 * Callback for queryInventoryAsync, reached only after a successful billing setup.
	 */
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
				if(result.isFailure()){
					noAdvPurchased = Functions.noAdvPurchased(context);
				}
				else{
					Purchase noAdvPurchase = inv.getPurchase(getString(R.string.InAppPurchase_NoAdv));
					if(noAdvPurchase != null){
						// A purchase state of 0 counts as owned, and the result is saved under
						// Story_NoAdvPurchasedKey as "Y" or "".
						if(noAdvPurchase.getPurchaseState() == 0){
							noAdvPurchased = true;
							Functions.savePreferenceData(context, getString(R.string.Story_NoAdvPurchasedKey), "Y");
						}
						else{
							noAdvPurchased = false;
							Functions.savePreferenceData(context, getString(R.string.Story_NoAdvPurchasedKey), "");
						}
					}
					else{
						// No purchase record at all turns ads on but leaves the stored preference
						// untouched.
						noAdvPurchased = false;
					}
				}
				
				if(!noAdvPurchased){
					initializeAdv();
				}
				else{
					adv_banner.setVisibility(View.GONE);
				}
			}
		};
	
	/**
	 * Called only from updateUI after the chapter text is set, so the buttons do nothing before
	 * content arrives.
	 */
	private void setFooterClickListeners(){
		increase_textSize_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// getTextSize returns pixels, so the value is converted to sp to compare it
					// with the sp limits and to pass it back in sp. For example, with a max of 30:
					// at 28 sp the size becomes 30 and "30.0" is saved; the next press sees
					// round(30) not below 30 and stops.
					float textSize = Functions.pixelToScaledPixel(context, story_textView.getTextSize());
					
					if(Math.round(textSize) < Integer.parseInt(getString(R.string.MaxTextSize))){
						textSize += 2;
						story_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
						Functions.savePreferenceData(context, getString(R.string.Story_TextDimensionKey), Float.toString(textSize));
					}
				}
				catch (Exception exception){
				}
			}
		});
		
		decrease_textSize_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					float textSize = Functions.pixelToScaledPixel(context, story_textView.getTextSize());
					
					if(Math.round(textSize) > Integer.parseInt(getString(R.string.MinTextSize))){
						textSize -= 2;
						story_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
						Functions.savePreferenceData(context, getString(R.string.Story_TextDimensionKey), Float.toString(textSize));
					}
				}
				catch (Exception exception){
				}
			}
		});
		
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// A page is the viewport height less one text height plus 10 px, so the pages
					// overlap slightly. For example, a height of 1000 px and text of 40 px give a
					// step of 970 px, which keeps 30 px of the previous page visible.
					int pageStep = story_scroll_view.getHeight() - Math.round(story_textView.getTextSize()) + 10;//10 è lo scostamento verticale
					
					// lastPosition above scrollPosition means the last request was clamped at the
					// bottom, so further presses are ignored until prev lowers lastPosition.
					if( lastPosition <= scrollPosition ){
						nextPosition = story_scroll_view.getScrollY() + pageStep;
						story_scroll_view.scrollTo(story_scroll_view.getScrollX(), nextPosition);
						lastPosition = nextPosition;
						// scrollTo clamps to the content range. For example, with a maximum scroll
						// of 1500, a position of 970 and a step of 970, the request is 1940 and
						// the actual offset is 1500; lastPosition 1940 > 1500 marks the end and
						// triggers the interstitial.
						scrollPosition = story_scroll_view.getScrollY();
						if(!isInterstitialAlreadyShown && lastPosition > scrollPosition)
							showInterstitial();
					}
				}
				catch (Exception exception){
				}
			}
		});
		
		prev_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int pageStep = story_scroll_view.getHeight() - Math.round(story_textView.getTextSize()) + 10;//10 è lo scostamento verticale
					
					if(story_scroll_view.getScrollY() > 0){
						// The result may be negative; scrollTo clamps it to 0, and any
						// lastPosition at or below scrollPosition re-enables next.
						nextPosition = story_scroll_view.getScrollY() - pageStep;
						story_scroll_view.scrollTo(story_scroll_view.getScrollX(), nextPosition);
						lastPosition = nextPosition;
					}
					else{
						// At the top only the bookkeeping is reset, so next works again.
						lastPosition = 0;
					}
				}
				catch (Exception exception){
				}
			}
		});
	}
	
	private void readStory(String chapterId){
		// Package name, app version, OS, language, chapter id and chapter type are joined with
		// slashes, then placed into the StoryURI format string.
		String url = String.format("%s/%s/%s/%s/%s/%s", context.getPackageName(), getString(R.string.app_version), getString(R.string.app_os), getString(R.string.language), chapterId, getString(R.string.ChapterType));
		url = String.format(getString(R.string.StoryURI), url);
		
		getResponseAsyncTask = new WsAsyncTask(context);
		getResponseAsyncTask.execute(url);
	}
	
	private void disableTouchScrollView(ScrollView scrollView){
		scrollView.setOnTouchListener(new ScrollView.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		          // Consuming every touch blocks finger scrolling, so the offsets change only
		          // through the buttons and their position tracking stays consistent.
		          return true;
		    }
		});
	}
	
	private void manageBackPress(View view){
		// The root view must hold focus to receive key events.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ){
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                	try{
	            		// Only the key-down of back navigates; key-up falls through to return
	            		// false.
	            		if(event.getAction() == KeyEvent.ACTION_DOWN){
	            			Functions.returnToPrevFragment(fm, chaptersFragment, ChaptersFragment.class.getSimpleName());
	            			return true;
		                }
                	}
                	catch (Exception exception){
                		Functions.showAlert(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_unhandled));
                		return true;
                	}
            	}
            	return false;
            }
        });
	}
	
	/**
	 * Non-static so onPostExecute can check isAdded and call the fragment's updateUI.
	 */
	private class WsAsyncTask extends AsyncTask<String, String, String>{
		
		Context context;
		ProgressDialog progressDialog;
		private WsAsyncTask(Context context){
			this.context = context;
			progressDialog = new ProgressDialog(this.context);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.Loading));
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String...uri) {
			// Every failure ends in an empty string rather than an exception, so onPostExecute
			// always gets a non-null result.
			String responseString = "";
			
			try{
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(uri[0]);
				
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				String response = "";
				
				try{
					// BasicResponseHandler throws an HttpResponseException, an IOException, for
					// non-2xx statuses, so those also return "".
					response = httpClient.execute(httpGet, responseHandler);
				}
				catch(IOException e){
					return response;
				}
				finally{
					// The connection manager is shut down after each request, whether it succeeded
					// or not.
					httpClient.getConnectionManager().shutdown();
				}
				responseString = response;
			}
			catch(Exception exception){
				return "";
			}
			
			return responseString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// getString and the views used by updateUI need the fragment to be attached.
			if(isAdded()){
				progressDialog.dismiss();
				updateUI(result);
			}
		}
	}
	
	private void requestAdvBanner(){
		try{
			AdRequest adRequest = new AdRequest.Builder().build();
			adv_banner.loadAd(adRequest);
		}
		catch (Exception exception){
			
		}
	}
	
	private void loadInterstitialAd(){
		try{
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdUnitId(getString(R.string.intestitial_unit_id));
			interstitialAd.setAdListener(new AdListener(){
				public void onAdClosed() {
					// Reloads after every close so an ad is ready again.
					requestNewInterstitial();
				}
			});
		}
		catch (Exception exception){
			
		}
		
		// Outside the try, so the first load is still attempted if building the listener threw;
		// requestNewInterstitial catches its own errors.
		requestNewInterstitial();
	}
	
	private void requestNewInterstitial() {
		try{
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
		catch (Exception exception){
			
		}
    }
	
	private void showInterstitial(){
		try{
			// If no ad is loaded yet, the flag stays false and a later press at the chapter end
			// tries again.
			if (interstitialAd != null && interstitialAd.isLoaded()){
	            interstitialAd.show();
	            isInterstitialAlreadyShown = true;
	         }
		}
		catch (Exception exception){
			
		}
	}
	
	private void updateUI(String result){
		try{
			String plainText = Functions.Decrypt(result, getString(R.string.StoryPWD), getString(R.string.StorySaltKey), getString(R.string.StoryIVKey));
			// An empty output from Functions.Decrypt is treated as a failed load.
			if(plainText.equals("")){
				throw new Exception();
			}
			
			// Everything up to and including the first "|" is dropped. With no "|", indexOf
			// returns -1 and substring(0) keeps the whole text.
			int position = plainText.indexOf("|");
			plainText = plainText.substring(position+1);
			story_textView.setText(Html.fromHtml(plainText));
			setFooterClickListeners();
			footer_layout.setVisibility(View.VISIBLE);
		}
		catch(Exception e){
			// Any failure here, including an empty download, shows the alert and returns to the
			// chapter list.
			Functions.showAlertAndGoToFragment(adb, context, getString(R.string.Attention), getString(R.string.ErrorMessage_getting_result), fm, chaptersFragment, ChaptersFragment.class.getSimpleName());
			return;
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Releases the billing helper along with the fragment, and closes the progress dialog of a
	    // chapter still downloading.
	    if (mHelper != null) {
	    	mHelper.dispose();
	    }
	    mHelper = null;
	    if (getResponseAsyncTask != null) {
	    	getResponseAsyncTask.progressDialog.dismiss();
	    }
	}
}
