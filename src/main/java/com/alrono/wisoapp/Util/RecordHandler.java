/*
 * A bound service that records audio to a file and reports start and stop outcomes to one
 * callback. A client binds, obtains the instance through RecordBinder.getService, registers a
 * RecordCallback with setAudioCallback, and then calls doStartRecord and doStopRecord. The
 * callback must be set before recording starts, since the listeners call it without a null check.
 */
package com.alrono.wisoapp.Util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class RecordHandler extends Service {

    private final IBinder binder = new RecordBinder();
    private com.c.a.a.a_2 recorder;
    private RecordCallback callback;
    private String recordName;

    public RecordHandler() {
    }

    /**
     * Each call builds a fresh recorder for the path from AppUtils and replaces the previous one;
     * the path is returned at once, before the start succeeds or fails, and either outcome arrives
     * through onRecordStart with a null or non-null exception.
     */
    public String doStartRecord(String name) {
        recordName = name;
        String wavePath = AppUtils.getAudioFilePath(RecordHandler.this, recordName);
        recorder = com.c.a.a.b_2.with(RecordHandler.this)
                .fileName(wavePath)
                .config(com.c.a.a.a_2.a_3.a)
                .loggable()
                .build();
        recorder.start(new com.c.a.a.a_2.d() {

            @Override
            public void onStarted() {
                callback.onRecordStart(recordName,null);
            }

            @Override
            public void onException(Exception e) {
                callback.onRecordStart(recordName,e);
            }
        });

        return wavePath;
    }

    /**
     * Stopping is done by pausing the current recorder, and the outcome goes to onRecordStop under
     * the last started name; nothing happens if no recording was ever started.
     */
    public void doStopRecord() {
        if (recorder != null) {
            recorder.pause(new com.c.a.a.a_2.c() {
                @Override
                public void onException(Exception e) {
                    callback.onRecordStop(recordName,e);
                }

                @Override
                public void onPaused(String s) {
                    callback.onRecordStop(recordName,null);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }


    /**
     * Returns the service itself so the call can be chained.
     */
    public RecordHandler setAudioCallback(RecordCallback cb) {
        callback = cb;
        return this;
    }

    public interface RecordCallback {
        void onRecordStart(String recordName, Exception e);
        void onRecordStop(String recordName, Exception e);
    }

    /**
     * The binder hands back the service object directly, which only works for clients running in
     * the same process.
     */
    public class RecordBinder extends Binder{
        public RecordHandler getService() {
            return RecordHandler.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
