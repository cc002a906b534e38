/*
 * Records microphone audio into a new timestamped file in a hidden ".Voicemails" folder under the
 * external storage directory, and tracks whether anything failed. startRecording builds a fresh
 * mono MediaRecorder, creates a file path whose extension matches the chosen format, then prepares
 * and starts the recorder. stopRecording stops and frees it. An exception during setup, a failure
 * on stop, or an error callback clears recordingOk, which callers read through isRecordingOk.
 * Nothing here sets it back to true. getFile returns the file named by the latest startRecording.
 */
package com.jalrolix.mocha.helper.voicemail;

import android.media.MediaRecorder;
import android.os.Build;

import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.log.AppLogger;

import java.io.File;
import java.io.IOException;

public class VoicemailRecorder {

    private static final String TAG = "VoicemailRecorder";

    private  MediaRecorder recorder = null; //Use to record voice
    private File file = null;
    private String filePath;
    private boolean recordingOk = true;

    private String getFilePath() {
        return filePath;
    }

    public File getFile(){
        return file;
    }

    /**
     * Creates the missing directories with mkdirs. The file itself is only named here: a path
     * built from "vpvm", the current milliseconds and the extension. The recorder writes it once
     * recording starts.
     */
    public void createFile(String fileType) {
        File directory = new File(AppConstants.StoragePaths.externalDir + "/.Voicemails");
        if(!directory.exists()){
            directory.mkdirs();
        }
        file = new File(AppConstants.StoragePaths.externalDir + "/.Voicemails/" + "vpvm" + System.currentTimeMillis() + fileType);
        filePath = file.getAbsolutePath();
    }

    public void startRecording() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioChannels(1);
            String fileType;
            // API level 10 and above use an MPEG-4 container with AAC at 44.1 kHz and the ".aac"
            // extension. Older levels use 3GPP with AMR narrowband at 8 kHz and ".amr".
            // MediaRecorder requires this setter order: source, then format, then encoder.
            if (Build.VERSION.SDK_INT >= 10) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(44100);
                fileType = ".aac";
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioSamplingRate(8000);
                fileType = ".amr";
            }

            // The file is named after the format is chosen so its extension matches. The output
            // path must be set before prepare.
            createFile(fileType);

            recorder.setOutputFile(getFilePath());

            recorder.setOnErrorListener(errorListener);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            recordingOk = false;
            AppLogger.error(TAG, e.toString());
            releaseRecorder();
        } catch (IOException e) {
            recordingOk = false;
            AppLogger.error(TAG, e.toString());
            releaseRecorder();
        }catch (Exception e){
            recordingOk = false;
            AppLogger.error(TAG, e.toString());
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * If stop throws, recordingOk becomes false; the recorder is still released and cleared.
     */
    public void stopRecording() {
        // MediaRecorder.stop throws a RuntimeException when no audio data was received, for
        // example when it is called right after start.
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                recordingOk = false;
                AppLogger.error(TAG, e.toString());
            }catch (Exception e) {
                recordingOk = false;
                AppLogger.error(TAG, e.toString());
            } finally {
                releaseRecorder();
            }
        }
    }

    /**
     * Only flags the failure. It neither stops nor releases the recorder.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int i, int i1) {
            AppLogger.error(TAG, "error recording voicemail");
            recordingOk = false;
        }
    };

    public boolean isRecordingOk() {
        return recordingOk;
    }
}
