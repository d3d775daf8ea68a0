/*
 * Keeps an ordered list of camera recordings and turns the whole list into a JSON string and back.
 * Each recording holds a list of file paths plus mode, square, front-camera and orientation
 * settings. Recordings.toJson stores each Recording.toJson result as a string under the key
 * "recording", so the text nests JSON inside JSON. For the same reason, fromJson must parse twice:
 * first the outer array, then each recording string. JSON failures are sent to ErrorReporter and
 * yield null rather than an exception, and getLast and removeLast treat the end of the list as the
 * newest recording.
 */
package com.pribelio.app.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.ErrorReporter;

public class Recordings {
    /**
     * Insertion order is kept, so the last element is the most recent recording for getLast and
     * removeLast.
     */
    private List<Recording> recordings = new ArrayList<>();
    private static final String RECORDINGS = "recordings";

	/**
	 * One recording made of one or more file fragments, kept in the order addFile was called.
	 */
	public static class Recording {
        private List<String> fileList = new ArrayList<>();
        public RecordMode mode;
        public boolean isSquare;
        public boolean fromFrontalCamera;
        public int deviceOrientation;
        
		public void addFile(String fragment) {
			fileList.add(fragment);
		}
		
		public List<String> getFileList() {
			return fileList;
		}

        /**
         * Keys inside a single recording's JSON; renaming any of them leaves previously saved
         * strings unreadable by fromJson.
         */
        private static final String RECORDING_FIELD_URI = "RECORDING_FIELD_URI";
        private static final String RECORDING_FIELD_URIS = "RECORDING_FIELD_URIS";
        private static final String RECORDING_FIELD_MODE = "RECORDING_FIELD_MODE";
        private static final String RECORDING_FIELD_SQUARE = "RECORDING_FIELD_SQUARE";
        private static final String RECORDING_FIELD_FROM_FRONTAL_CAMERA = "RECORDING_FIELD_FROM_FRONTAL_CAMERA";
        private static final String RECORDING_FIELD_DEVICE_ORIENTATION = "RECORDING_FIELD_DEVICE_ORIENTATION";

        /**
         * Builds an object such as
         * {"RECORDING_FIELD_MODE":m,...,"RECORDING_FIELD_URIS":[{"RECORDING_FIELD_URI":"a.mp4"}]};
         * each path gets its own one-key object rather than a bare string, which is the shape
         * fromJson expects. mode must be set before calling, and the result is null when the JSON
         * library throws.
         */
        public String toJson() {
            String json = null;
            try {
                JSONObject jsonRecording = new JSONObject();

                jsonRecording.put(RECORDING_FIELD_MODE, mode.getValue());
                jsonRecording.put(RECORDING_FIELD_SQUARE, isSquare);
                jsonRecording.put(RECORDING_FIELD_FROM_FRONTAL_CAMERA, fromFrontalCamera);
                jsonRecording.put(RECORDING_FIELD_DEVICE_ORIENTATION, deviceOrientation);

                JSONArray jsonArrayFiles = new JSONArray();
                for (String fileName : fileList) {
                    JSONObject jsonRecordingUri = new JSONObject();
                    jsonRecordingUri.put(RECORDING_FIELD_URI, fileName);
                    jsonArrayFiles.put(jsonRecordingUri);
                }

                jsonRecording.put(RECORDING_FIELD_URIS, jsonArrayFiles);

                json = jsonRecording.toString();
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, Recordings.class.getSimpleName());
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Every key is read with a strict getter, so a missing or wrongly typed field fails the
         * whole parse and returns null rather than a partly filled recording. An empty URI array
         * gives a recording with no files.
         */
        public static Recording fromJson(String jsonRecording) {
            Recording recording = new Recording();
            try {
                JSONObject jsonRecordingObject = new JSONObject(jsonRecording);

                recording.mode = RecordMode.getByValue(jsonRecordingObject.getInt(RECORDING_FIELD_MODE));
                recording.isSquare = jsonRecordingObject.getBoolean(RECORDING_FIELD_SQUARE);
                recording.fromFrontalCamera = jsonRecordingObject.getBoolean(RECORDING_FIELD_FROM_FRONTAL_CAMERA);
                recording.deviceOrientation = jsonRecordingObject.getInt(RECORDING_FIELD_DEVICE_ORIENTATION);

                JSONArray jsonRecordingUris = jsonRecordingObject.getJSONArray(RECORDING_FIELD_URIS);

                for (int i = 0; i < jsonRecordingUris.length(); i++) {
                    JSONObject jsonRecordingUri = jsonRecordingUris.getJSONObject(i);

                    String uri = jsonRecordingUri.getString(RECORDING_FIELD_URI);
                    recording.addFile(uri);
                }
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, Recordings.class.getSimpleName());
                e.printStackTrace();
                recording = null;
            }
            return recording;
        }
    }

	public void add(Recording recording) {
		recordings.add(recording);
	}

    public int getCount() {
        return recordings.size();
    }

	/**
	 * Returns null when no recording has been added.
	 */
	public Recording getLast() {
		Recording last = null;
		if (recordings.size() > 0) {
			last = recordings.get(recordings.size() - 1);
		}
		return last;
	}

	public List<Recording> getList() {
		return recordings;
	}
	
	/**
	 * Deletes from disk every file of every recording and logs each outcome; a path that no longer
	 * exists logs success=false. The recordings themselves stay in the list.
	 */
	public void removeAll() {
		for(Recording recording : recordings) {
			for (String fragment : recording.getFileList()) {
				File file = new File(fragment);
				boolean isSuccess = file.exists() ? file.delete() : false;
				Logger.debug("deleting file " + fragment + ", success=" + isSuccess);
			}
		}
	}

	/**
	 * Drops only the list entry and leaves its files on disk; does nothing when the list is empty.
	 */
	public void removeLast() {
		if(recordings.size() > 0) {
			recordings.remove(recordings.size() - 1);
		}
	}

	/**
	 * Each recording is stored as a string, e.g.
	 * {"recordings":[{"recording":"{\"RECORDING_FIELD_MODE\":...}"}]}, which is why fromJson reads
	 * it back with getString and parses it again.
	 */
	public String toJson() {
		String json = null;
		JSONObject jsonObject = new JSONObject();
		JSONArray recordingsArray = new JSONArray();
		
		try {
			for(Recording recording : recordings) {
				JSONObject recordingObject = new JSONObject();
				recordingObject.put("recording", recording.toJson());
				recordingsArray.put(recordingObject);
			}
			
			jsonObject.put(RECORDINGS, recordingsArray);
			
			json = jsonObject.toString();
		} catch (JSONException e) {
			ErrorReporter.getInstance().report(e, Recordings.class.getSimpleName());
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns null when the outer JSON or any element lacks the expected keys. A recording whose
	 * inner string fails to parse comes back null from Recording.fromJson and is still added, so
	 * the list can hold null entries.
	 */
	public static Recordings fromJson(String json) {
		Recordings recordings = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray recordingsArray = jsonObject.getJSONArray(RECORDINGS);
            recordings = new Recordings();
            // Replaces the default empty list with one presized to the array length.
            recordings.recordings = new ArrayList<>(recordingsArray.length());

            for (int i = 0; i < recordingsArray.length(); i++) {
				JSONObject recordingObject = recordingsArray.getJSONObject(i);
				
				String recordingJon = recordingObject.getString("recording");
				Recording recording = Recording.fromJson(recordingJon);
				
				recordings.add(recording);
			}
		} catch (JSONException e) {
			ErrorReporter.getInstance().report(e, Recordings.class.getSimpleName());
			e.printStackTrace();
			recordings = null;
		}
		
		return recordings;
	}

}
