/*
 * Posts NetLogToEvent records to a fixed logging endpoint, one request at a time.
 * sendNetworkLogEvent queues a log and starts a send only if none is in flight. OkHttp then calls
 * back onResponse or onFailure on this same object, and onResponse removes the sent head and posts
 * the next one. All access to logQueue and isSending is synchronized on the instance, so caller
 * threads and callback threads share one consistent state.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NetLogToEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NetLogSender implements Callback {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private ObjectMapper objectMapper = new ObjectMapper();
    private OkHttpClient httpClient;
    private Queue<NetLogToEvent> logQueue = new LinkedList<NetLogToEvent>();
    private boolean isSending;

    private JSONObject toJsonObject(Object object)  {
        JSONObject jsonObject = null;
        try {
            String json = objectMapper.writeValueAsString(object);
            jsonObject = new JSONObject(json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
            // Created lazily on first use, with 30-second connect, read and write timeouts.
            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
            httpClient.setReadTimeout(30, TimeUnit.SECONDS);
            httpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        }

        return httpClient;
    }

    @Override
    public synchronized void onFailure(Request request, IOException e) {
        // The failed log stays at the head of the queue; it is posted again only when a later
        // sendNetworkLogEvent finds isSending false.
        isSending = false;
    }

    @Override
    public synchronized void onResponse(Response response) throws IOException {
        // The head is dropped on any HTTP response, without checking the status code.
        if(!logQueue.isEmpty()) {
            logQueue.remove();
        }

        isSending = !logQueue.isEmpty();
        if(isSending) {
            sendLogToServer(logQueue.element());
        }
        response.body().close();
    }

    /**
     * The queue advances only in onResponse, so this must be given the current head for that
     * removal to drop the log just sent.
     */
    public synchronized void sendLogToServer(NetLogToEvent logEvent) {
        String json = toJsonObject(logEvent).toString();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url("https://app-server.example/debug/app_logging")
                .post(body)
                .build();

        getHttpClient().newCall(request).enqueue(this);
    }

    /**
     * The new log goes to the tail. The head of the queue is posted only when no log is in flight.
     */
    public synchronized void sendNetworkLogEvent(NetLogToEvent logEvent) {
        logQueue.add(logEvent);
        if (!isSending) {
            isSending = true;
            sendLogToServer(logQueue.element());
        }
    }
}
