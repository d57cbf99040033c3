/*
 * Creates the billing helper as the screen opens and, once setup succeeds, goes straight into the
 * purchase flow for the no-ads item, with no button press in between. The finished listener
 * accepts only a successful result that carries a purchase of that same SKU. It then writes "Y"
 * under the no-ads preference key and closes the screen. A failed setup or any other outcome
 * leaves the screen open showing the result's message. Activity results are offered to the helper
 * first, and the helper is disposed when the screen is destroyed.
 */
package com.mivatra.stories.sherlockholmes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.mivatra.stories.sherlockholmes.billingutils.IabHelper;
import com.mivatra.stories.sherlockholmes.billingutils.IabResult;
import com.mivatra.stories.sherlockholmes.billingutils.Purchase;

/**
 * Sells the in-app item that removes the advertising. A completed purchase is stored, so that
 * the reader hides its ads; any other result is shown in an alert.
 */
public class RemoveAdvertisingActivity extends Activity {
    /**
     * Request code handed to launchPurchaseFlow; the helper matches activity results against it in
     * handleActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private IabHelper mHelper;
    /**
     * Built once in onCreate and reused by showResult for every alert this screen raises.
     */
    private AlertDialog.Builder adb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_adv_activity);
        adb = new AlertDialog.Builder(this);

        mHelper = new IabHelper(this, getString(R.string.LicenseKey));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    showResult(result);
                } else {
                    mHelper.launchPurchaseFlow(RemoveAdvertisingActivity.this, getString(R.string.InAppPurchase_NoAdv),
                            PURCHASE_REQUEST_CODE, purchaseFinishedListener, "");
                }
            }
        });
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // All three checks must hold: a success that carries no purchase, or a purchase of
            // another SKU, goes to showResult like a failure.
            if (result.isSuccess() && purchase != null && purchase.getSku().equals(getString(R.string.InAppPurchase_NoAdv))) {
                // The flag is written before finish, so it is already stored when the screen
                // closes.
                Functions.savePreferenceData(RemoveAdvertisingActivity.this, getString(R.string.Story_NoAdvPurchasedKey), "Y");
                finish();
            } else {
                showResult(result);
            }
        }
    };

    private void showResult(IabResult result) {
        Functions.showAlert(adb, this, getString(R.string.Attention), result.getMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mHelper is null once onDestroy has run; results the helper does not claim fall through
        // to the default handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        // Clearing the field makes a late onActivityResult skip the disposed helper.
        mHelper = null;
    }
}
