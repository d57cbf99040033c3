/*
 * Stand-in for the billing helper's result: a response code (0 is success) and its message.
 */
package com.mivatra.stories.sherlockholmes.billingutils;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Kept as given; the real class appends the response's description.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
