/*
 * Status notice for a recording upload, using one of two status constants and carrying an optional
 * emergency id.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordingAudioEvent {
    public static final String STATE_FILE_UPLOADING = "recording_file_uploading";
    public static final String STATE_FILE_UPLOAD_FINISH = "recording_file_upload_finish";

    public String status;
    public long emergencyId;

    /**
     * This constructor leaves emergencyId at 0.
     */
    public RecordingAudioEvent(String status) {
        this.status = status;
    }

    public RecordingAudioEvent(String status, long emergencyId) {
        this.status = status;
        this.emergencyId = emergencyId;
    }
}
