/*
 * Holds one request's outcome and turns it into a JSON object keyed url, destPath, message,
 * requestId and isFailed. toString gives a readable form for logs.
 */
package com.veldatro.plugins.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message that the start and finish callbacks send to Unity.
 */
class UnityMessageJson {
    private final String url;
    private final String destPath;
    private final String message;
    private final int requestId;
    private final boolean isFailed;

    UnityMessageJson(String url, String destPath, String message, int requestId, boolean isFailed) {
        this.url = url;
        this.destPath = destPath;
        this.message = message;
        this.requestId = requestId;
        this.isFailed = isFailed;
    }

    String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null url, path or message
            // is simply absent from the JSON.
            json.put("url", url);
            json.put("destPath", destPath);
            json.put("message", message);
            json.put("requestId", requestId);
            json.put("isFailed", isFailed);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which none of these fields is
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "UnityMessageJson [url=" + url + ", destPath=" + destPath + ", message=" + message
                + ", requestId=" + requestId + ", isFailed=" + isFailed + "]";
    }
}
