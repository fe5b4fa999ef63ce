/*
 * Runs Firebase ML Kit face or label detection on a photo loaded from a URL and reports the
 * findings to the server. faceDetect and labelDetect load a bitmap, start an asynchronous
 * detection task and, on success, pass the results to onFaceDetected or onLabels. Those build a
 * JSON body with the app token and photo URL, record a per-photo value through ElanApplication and
 * post the body through HttpClient. A failed face detection instead increments a per-photo
 * counter. Server replies come back through onJsonResult_HTTP and reach ResponseHandler as a
 * Message.
 */
package net.melnetor.elan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;
import com.google.firebase.ml.vision.label.FirebaseVisionLabel;
import com.google.firebase.ml.vision.label.FirebaseVisionLabelDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionDetector implements HttpCallback {

    private Context context = null;
    private HttpClient httpClient = null;
    private ElanApplication application = null;
    /**
     * Read once in the constructor, so a later token change is not seen by this instance.
     */
    private String appToken = "";

    /**
     * Built as a field initializer, so it binds to the looper of the thread that constructs the
     * detector.
     */
    private final ResponseHandler handler = new ResponseHandler();

    private static VisionDetector instance = null;
    public static VisionDetector getInstance(Context context) {
        // The first caller's context is kept; later calls return that same instance whatever
        // context they pass. The public constructor still builds separate instances that are not
        // cached here.
        if(instance == null) instance = new VisionDetector(context);
        return instance;
    }

    /**
     * The HttpClient reports to this detector, so every HTTP reply for this instance arrives at
     * onJsonResult_HTTP.
     */
    public VisionDetector(Context context) {
        this.context = context;
        application = ElanApplication.getInstance();
        appToken = application.getAppToken();

        httpClient = new HttpClient(context);
        httpClient.setOnHttpCallback(this);
    }

    protected void sendFaceDetectRequest(String json) {

        String finalUrl = String.format("%s%s", ApiUrls.getHost(context), context.getString(R.string.userFaceDetect));
        // Face and label uploads share request id 1016, the one id ResponseHandler handles, so
        // both replies take the same path.
        httpClient.sendRequest(finalUrl, json, 1016);

    }

    protected void sendLabelDetectRequest(String json) {

        String finalUrl = String.format("%s%s", ApiUrls.getHost(context), context.getString(R.string.userLabelDetect));
        httpClient.sendRequest(finalUrl, json, 1016);

    }

    public void faceDetect(final String photoUrl) {
        try {

            // getBitmapFromURL returns the finished bitmap before detection starts; a failure to
            // load it or build the image is caught below, and then no callback runs.
            Bitmap bitmap = ElanUtils.getBitmapFromURL(photoUrl);
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);

            // Accurate mode with all landmarks and classifications fills the positions and
            // probabilities that onFaceDetected reads; faces narrower than 15% of the image are
            // skipped, and tracking supplies a tracking id.
            FirebaseVisionFaceDetectorOptions options =
                    new FirebaseVisionFaceDetectorOptions.Builder()
                            .setModeType(FirebaseVisionFaceDetectorOptions.ACCURATE_MODE)
                            .setLandmarkType(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                            .setClassificationType(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                            .setMinFaceSize(0.15f)
                            .setTrackingEnabled(true)
                            .build();

            // A new detector is obtained on every call.
            FirebaseVisionFaceDetector detector = FirebaseVision.getInstance().getVisionFaceDetector(options);

            Task<List<FirebaseVisionFace>> result =
                    detector.detectInImage(image)
                            .addOnSuccessListener(
                                    new OnSuccessListener<List<FirebaseVisionFace>>() {
                                        // An empty face list reaches neither onFaceDetected nor
                                        // the failure path, so nothing is recorded for that photo.
                                        @Override
                                        public void onSuccess(List<FirebaseVisionFace> faces) {
                                            // Task completed successfully
                                            if (faces.size() > 0) onFaceDetected(photoUrl, faces);
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Task failed with an exception
                                            onFaceDetectedFailed(photoUrl);
                                        }
                                    });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all labelDetect calls; each success clears and refills it before onLabels runs, so
     * overlapping calls overwrite each other's labels.
     */
    private ArrayList<FirebaseVisionLabel> labels = new ArrayList<>();
    /**
     * Same steps as faceDetect but with the default label detector; errors before the task starts
     * are caught and printed.
     */
    public void labelDetect(final String photoUrl) {

        try {

            Bitmap bitmap = ElanUtils.getBitmapFromURL(photoUrl);
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);

            FirebaseVisionLabelDetector detector = FirebaseVision.getInstance().getVisionLabelDetector();

            Task<List<FirebaseVisionLabel>> result =
                    detector.detectInImage(image)
                            .addOnSuccessListener(
                                    new OnSuccessListener<List<FirebaseVisionLabel>>() {
                                        @Override
                                        public void onSuccess(List<FirebaseVisionLabel> i_labels) {
                                            // Task completed successfully
                                            labels.clear();
                                            labels.addAll(i_labels);
                                            onLabels(photoUrl,labels);
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        // A failed label detection leaves no record for the photo.
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Task failed with an exception

                                        }
                                    });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from faceDetect's failure listener.
     */
    public void onFaceDetectedFailed(String photoUrl) {

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", appToken);
            jsonObject.put("photo", photoUrl);
            jsonObject.put("result", "N");
            // Counts failures per photo URL: a stored 2 becomes 3 after this call.
            int count = application.readFaceDetection(photoUrl);
            application.writeFaceDetection(photoUrl,count+1);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the non-empty face list from faceDetect and builds one JSON object of head angles,
     * landmark positions, probabilities and tracking id for the face-detect URL.
     */
    public void onFaceDetected(String photoUrl, List<FirebaseVisionFace> faces) {

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", appToken);
            jsonObject.put("photo", photoUrl);

            // Each face writes the same keys, so with several faces the object holds the last
            // face's value for every key that face sets, plus earlier faces' values for keys it
            // lacks.
            for (FirebaseVisionFace face : faces) {
                Rect bounds = face.getBoundingBox();
                // Head rotation about the Y and Z axes, in degrees.
                float rotY = face.getHeadEulerAngleY();
                float rotZ = face.getHeadEulerAngleZ();

                jsonObject.put("headAngleY",rotY);
                jsonObject.put("headAngleZ",rotZ);

                // If landmark detection was enabled (mouth, ears, eyes, cheeks, and
                // nose available):
                FirebaseVisionFaceLandmark leftEar = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_EAR);
                // A landmark that was not found comes back null, and its X, Y and Z keys are left
                // out; the same holds for each landmark below.
                if (leftEar != null) {
                    FirebaseVisionPoint leftEarPos = leftEar.getPosition();
                    jsonObject.put("leftEarPosX", leftEarPos.getX());
                    jsonObject.put("leftEarPosY", leftEarPos.getY());
                    jsonObject.put("leftEarPosZ", leftEarPos.getZ());
                }

                FirebaseVisionFaceLandmark rightEar = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_EAR);
                if (rightEar != null) {
                    FirebaseVisionPoint rightEarPos = rightEar.getPosition();
                    jsonObject.put("rightEarPosX", rightEarPos.getX());
                    jsonObject.put("rightEarPosY", rightEarPos.getY());
                    jsonObject.put("rightEarPosZ", rightEarPos.getZ());
                }

                FirebaseVisionFaceLandmark leftEye = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_EYE);
                if (leftEye != null) {
                    FirebaseVisionPoint leftEyePos = leftEye.getPosition();
                    jsonObject.put("leftEyePosX", leftEyePos.getX());
                    jsonObject.put("leftEyePosY", leftEyePos.getY());
                    jsonObject.put("leftEyePosZ", leftEyePos.getZ());
                }

                FirebaseVisionFaceLandmark rightEye = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_EYE);
                if (rightEye != null) {
                    FirebaseVisionPoint rightEyePos = rightEye.getPosition();
                    jsonObject.put("rightEyePosX", rightEyePos.getX());
                    jsonObject.put("rightEyePosY", rightEyePos.getY());
                    jsonObject.put("rightEyePosZ", rightEyePos.getZ());
                }

                FirebaseVisionFaceLandmark nose = face.getLandmark(FirebaseVisionFaceLandmark.NOSE_BASE);
                if (nose != null) {
                    FirebaseVisionPoint nosePos = nose.getPosition();
                    jsonObject.put("nosePosX", nosePos.getX());
                    jsonObject.put("nosePosY", nosePos.getY());
                    jsonObject.put("nosePosZ", nosePos.getZ());
                }

                FirebaseVisionFaceLandmark leftMouth = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_MOUTH);
                if (leftMouth != null) {
                    FirebaseVisionPoint leftMouthPos = leftMouth.getPosition();
                    jsonObject.put("leftMousePosX", leftMouthPos.getX());
                    jsonObject.put("leftMousePosY", leftMouthPos.getY());
                    jsonObject.put("leftMousePosZ", leftMouthPos.getZ());
                }

                FirebaseVisionFaceLandmark rightMouth = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_MOUTH);
                if (rightMouth != null) {
                    FirebaseVisionPoint rightMouthPos = rightMouth.getPosition();
                    jsonObject.put("rightMousePosX", rightMouthPos.getX());
                    jsonObject.put("rightMousePosY", rightMouthPos.getY());
                    jsonObject.put("rightMousePosZ", rightMouthPos.getZ());
                }

                FirebaseVisionFaceLandmark bottomMouth = face.getLandmark(FirebaseVisionFaceLandmark.BOTTOM_MOUTH);
                if (bottomMouth != null) {
                    FirebaseVisionPoint bottomMouthPos = bottomMouth.getPosition();
                    jsonObject.put("bottomMousePosX", bottomMouthPos.getX());
                    jsonObject.put("bottomMousePosY", bottomMouthPos.getY());
                    jsonObject.put("bottomMousePosZ", bottomMouthPos.getZ());
                }

                FirebaseVisionFaceLandmark leftCheek = face.getLandmark(FirebaseVisionFaceLandmark.LEFT_CHEEK);
                if (leftCheek != null) {
                    FirebaseVisionPoint leftCheekPos = leftCheek.getPosition();
                    jsonObject.put("leftCheekPosX", leftCheekPos.getX());
                    jsonObject.put("leftCheekPosY", leftCheekPos.getY());
                    jsonObject.put("leftCheekPosZ", leftCheekPos.getZ());
                }

                FirebaseVisionFaceLandmark rightCheek = face.getLandmark(FirebaseVisionFaceLandmark.RIGHT_CHEEK);
                if (rightCheek != null) {
                    FirebaseVisionPoint rightCheekPos = rightCheek.getPosition();
                    jsonObject.put("rightCheekPosX", rightCheekPos.getX());
                    jsonObject.put("rightCheekPosY", rightCheekPos.getY());
                    jsonObject.put("rightCheekPosZ", rightCheekPos.getZ());
                }                       // Check if the smiling probability is detected.
                // Probabilities lie between 0 and 1 and are added only when the classifier
                // computed them.
                if (face.getSmilingProbability() != FirebaseVisionFace.UNCOMPUTED_PROBABILITY) {
                    float smilingProbability = face.getSmilingProbability();
                    jsonObject.put("smileProb",smilingProbability);
                }

                // Check if left eye open probability is detected.
                if (face.getLeftEyeOpenProbability() != FirebaseVisionFace.UNCOMPUTED_PROBABILITY) {
                    float leftEyeOpenProbability = face.getLeftEyeOpenProbability();
                    jsonObject.put("leftEyeOpenProb",leftEyeOpenProbability);
                }

                // Check if right eye open probability is detected.
                if (face.getRightEyeOpenProbability() != FirebaseVisionFace.UNCOMPUTED_PROBABILITY) {
                    float rightEyeOpenProbability = face.getRightEyeOpenProbability();
                    jsonObject.put("rightEyeOpenProb",rightEyeOpenProbability);
                }

                // If face tracking was enabled:
                if (face.getTrackingId() != FirebaseVisionFace.INVALID_ID) {
                    int id = face.getTrackingId();
                    jsonObject.put("trackingId",id);
                }
            }
            // Stores 100 under the same photo key the failure counter uses, then uploads the face
            // data.
            application.writeFaceDetection(photoUrl,100);
            sendFaceDetectRequest(jsonObject.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void onLabels(String photoUrl, ArrayList<FirebaseVisionLabel> labels) {

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", appToken);
            jsonObject.put("photo", photoUrl);

            JSONArray jsonArray = new JSONArray();

            // Only the lowercase label text is sent, in the detector's order; e.g. "Person" and
            // "Smile" become ["person","smile"].
            for (FirebaseVisionLabel label : labels) {
                String text = label.getLabel().toLowerCase();
                String entityId = label.getEntityId();
                float confidence = label.getConfidence();

                jsonArray.put(text);
            }
            jsonObject.put("labels", jsonArray);

            // The value is written before the request is sent.
            application.writeLabelDetection(photoUrl,100);
            sendLabelDetectRequest(jsonObject.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // HttpCallback
    @Override
    public void onJsonResult_HTTP(final String data, int REQ_ID) {

        // Wrapping the response in a Message moves its handling onto ResponseHandler's looper,
        // whatever thread HttpClient calls back on.
        Message message = handler.obtainMessage();
        message.what = REQ_ID;

        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    /**
     * Reacts only to id 1016 and parses the body for its rsCode; a malformed body is printed and
     * dropped.
     */
    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1016) {
                String data = msg.getData().getString("data");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String rsCode = jsonObject.getString("rsCode");
                    rsCode.equals("0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
