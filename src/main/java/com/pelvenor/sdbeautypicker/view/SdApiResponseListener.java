package com.pelvenor.sdbeautypicker.view;

/**
 * Receives the outcome of an SdApiHelper request on the UI thread, with the type the request was
 * sent under.
 */
public interface SdApiResponseListener {
    void onSdApiResponse(String requestType, String responseBody);

    void onSdApiFailure(String requestType, String message);
}
