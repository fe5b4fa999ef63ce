/*
 * Drives the sign-up screen: three photo slots, nickname, gender, birthday and greeting fields,
 * and an OK button that posts a join request. Tapping a slot stores its index in
 * selectedPhotoIndex and opens a PictureMenu. The camera or gallery image comes back through
 * onActivityResult, is cropped with UCrop, shown in the slot and uploaded to Firebase Storage, and
 * its download URL is stored on the PhotoInfo tagged on that view. Uploaded items are also kept in
 * photos, and the OK button turns that list into JSON arrays for the request. The HTTP reply is
 * passed through a Handler to handleJoinResponse, which opens MainActivity on code "0" or shows
 * the server message.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click, touch, picture-menu, calendar and HTTP listener, so every callback
 * below arrives at this one instance and shares its fields.
 */
public class MembershipActivity
        extends Activity
        implements
        View.OnClickListener,
        HttpCallback,
        PictureMenuListener,
        CalendarClickListener,
        View.OnTouchListener {
    private ImageView mainPhotoView = null;
    private ImageView subPhotoView1 = null;
    private ImageView subPhotoView2 = null;
    private EditText  nicknameInput = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;
    private EditText birthdayInput = null;
    private EditText greetInput = null;
    private Button    okButton = null;

    private PictureMenu pictureMenu = null;
    private HttpClient httpRequest = null;
    /**
     * Slot whose image is being picked: 0 is the main photo, 1 and 2 are the sub photos, and -1
     * means no slot has been tapped yet. onActivityResult reads it only after the crop returns, so
     * it must not change between the tap and the crop result.
     */
    private int selectedPhotoIndex = -1;
    private ElanApplication app = null;
    /**
     * Both arrays are rebuilt from photos on each accepted OK press and sent as the photo URL and
     * photo metadata parts of the join body.
     */
    private JSONArray photoUrls = null;
    private JSONArray photoInfos = null;
    private FirebaseAnalytics  analytics = null;

    /**
     * Copied from the application in onCreate, then passed to rotatePicture and written as custom
     * metadata on each uploaded file.
     */
    private String appToken = "";
    /**
     * Holds the same PhotoInfo objects that are tagged on the views, so a URL set later by the
     * upload callback is also seen through this list.
     */
    private ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    /**
     * Keeps only a weak reference to the activity, so a pending message does not keep a finished
     * screen alive; a message that arrives after the activity is collected is dropped.
     */
    private static class MembershipHandler extends Handler {
        private final WeakReference<MembershipActivity> activityRef;
        public MembershipHandler(MembershipActivity activity) {
            activityRef = new WeakReference<MembershipActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            MembershipActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleJoinResponse(msg);
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to that thread's looper, and handleJoinResponse runs there.
     */
    private final MembershipHandler handler = new MembershipHandler(this);

    /**
     * Parses the JSON body that onJsonResult_HTTP stored under "data". Only REQUEST_CODE_JOIN is
     * handled: rsCode "0" replaces this screen with MainActivity, and any other code shows the
     * server's "message" field as a long toast. A parse error, including a missing field, is only
     * logged.
     */
    private void handleJoinResponse(Message msg)
    {
        switch (msg.what)
        {
            case ApiUrls.REQUEST_CODE_JOIN:
                Bundle b = msg.getData();
                String data = b.getString("data");
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String rsCode = jsonObject.getString("rsCode");
                    if(rsCode.equals("0"))
                    {
                        Intent i = new Intent(MembershipActivity.this,MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        String message = jsonObject.getString("message");
                        Toast.makeText(MembershipActivity.this,message,Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Fills in the PhotoInfo tagged on the view, then uploads the file under its bare file name.
     * The Firebase URL is set only when the upload and the download-URL lookup both succeed, and
     * that happens asynchronously after this method returns.
     */
    protected void uploadPhoto(ImageView imgView, String filePath, String photoType)
    {
        try
        {
            // The progress is dismissed when the upload completes, or here if starting it fails.
            app.uploadingTask(this);
            File file = new File(filePath);
            String md5 = ElanUtils.getMD5fromFile(filePath);
            // Keeps the text after the last slash, so /a/b/crop_1.jpg gives crop_1.jpg. This name
            // is both the duplicate key and the storage object name, so two files with the same
            // name map to the same object.
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            PhotoInfo item = (PhotoInfo)imgView.getTag();
            item.setLocalFilePath(filePath);
            item.setPhotoType(photoType);
            item.setFilename(filename);
            item.setMd5hash(md5);

            // The tag object has just been given the new name, so a slot that is already in the
            // list matches itself here. Each PhotoInfo is therefore added at most once, and a
            // different slot whose file has the same name is not added either.
            if( !isDuplicatePhoto(item) )
                photos.add(item);

            // The bucket location comes from a string resource, and the object is placed directly
            // under it by file name.
            String storageUrl = getString(R.string.firebase_storage_photo);
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReferenceFromUrl(storageUrl);
            final StorageReference ref = storageRef.child(filename);
            UploadTask uploadTask = ref.putFile(Uri.fromFile(file));
            // The continuation turns a finished upload into a request for the object's download
            // URL, so the listener below receives a Uri, not the upload snapshot.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                    if(!task.isSuccessful())
                    {
                        return null;
                    }

                    return ref.getDownloadUrl();

                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(Task<Uri> task) {
                    // Runs for both success and failure, pairing with the uploadingTask call at
                    // the start.
                    app.uploadingDismiss();
                    if(task.isSuccessful())
                    {
                        String url = task.getResult().toString();
                        // The slot gets its URL only at this point. Until then, the OK button's
                        // check on the main photo's URL still fails.
                        item.setFirebaseUrl(url);
                        String xhash = appToken;
                        // Once the URL is known, the object's content type is set, and the app
                        // token and the file's MD5 are attached as custom metadata.
                        StorageMetadata metadata = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .setCustomMetadata("appToken",xhash)
                                .setCustomMetadata("md5",md5)
                                .build();

                        ref.updateMetadata(metadata);
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            app.uploadingDismiss();
        }
    }

    /**
     * Linear scan that compares file names only. MD5 is not considered, so the same picture saved
     * under two names counts as two entries.
     */
    protected boolean isDuplicatePhoto(PhotoInfo item)
    {
        for(int i=0; i<photos.size(); i++)
        {
            PhotoInfo tmp = photos.get(i);
            if( tmp.getFilename().equals(item.getFilename()) )
                return true;
        }

        return false;
    }

    /**
     * Collects the listed permissions that are not yet granted and asks for all of them in one
     * request with code 1001, which onRequestPermissionsResult matches. The toast uses the storage
     * permission text whichever permissions are missing, and nothing is requested when all are
     * granted.
     */
    protected void checkPermissions()
    {
        String[] perms = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        ArrayList<String> requests = new ArrayList<String>();
        for(int i=0; i<perms.length; i++)
        {
            String perm = perms[i];
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm))
            {
                requests.add(perm);
            }
        }

        if(requests.size() > 0)
        {
            Toast.makeText(MembershipActivity.this, getString(R.string.permission_txt_storage), Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, requests.toArray(new String[requests.size()]), 1001);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);

        app = ElanApplication.getInstance();
        appToken = app.getAppToken();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this,"회원가입",null);
        // Each photo view carries its PhotoInfo as its tag. uploadPhoto and the OK button read the
        // items back from these tags, so the tags must be set before any click can arrive.
        PhotoInfo main = new PhotoInfo();
        main.setFlag("O");
        main.setPhotoType("F");
        mainPhotoView = findViewById(R.id.imgPhotoM);
        mainPhotoView.setTag(main);
        mainPhotoView.setOnClickListener(this);

        PhotoInfo sub1 = new PhotoInfo();
        sub1.setFlag("S");
        // The sub slots start with type "T1", which uploadPhoto replaces with "S". The flags are
        // not changed elsewhere in this class and are sent as "flag" in the join request.
        sub1.setPhotoType("T1");
        subPhotoView1 = findViewById(R.id.imgPhotoS1);
        subPhotoView1.setTag(sub1);
        subPhotoView1.setOnClickListener(this);

        PhotoInfo sub2 = new PhotoInfo();
        sub2.setFlag("S");
        sub2.setPhotoType("T1");
        subPhotoView2 = findViewById(R.id.imgPhotoS2);
        subPhotoView2.setTag(sub2);
        subPhotoView2.setOnClickListener(this);

        nicknameInput = findViewById(R.id.edtNickname);
        maleRadio = findViewById(R.id.radioBtnMale);
        femaleRadio = findViewById(R.id.radioBtnFemale);
        birthdayInput = findViewById(R.id.edtBirthday);
        // TYPE_NULL keeps the soft keyboard from opening; the date is set through the calendar
        // dialog that onTouch opens.
        birthdayInput.setInputType(InputType.TYPE_NULL);
        birthdayInput.setOnTouchListener(this);
        greetInput = findViewById(R.id.edtGreet);

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        pictureMenu = new PictureMenu(this);
        pictureMenu.setOnMenuClickListener(this);

        // Replies to requests sent through this client arrive in onJsonResult_HTTP.
        httpRequest = new HttpClient(this);
        httpRequest.setOnHttpCallback(this);

        if(ElanUtils.isMarshmallow()) {
            checkPermissions();
        }
    }

    /**
     * sid 0 starts request 201, whose result arrives as a content URI in the intent. sid 1 starts
     * request 200, whose result is read from pictureMenu.getOutputFile(). For mid 1, selectedIndex
     * becomes the target slot. For mid 0, the slot chosen in onClick is kept. Failures to start
     * the activity are logged.
     */
    @Override
    public void onPictureMenuClick(int mid,int sid,Intent extra_intent,int selectedIndex,String ref)
    {
        try
        {
            switch(mid)
            {
                case 0:
                    switch(sid) {
                        case 0:
                            startActivityForResult(extra_intent, 201);
                            break;
                        case 1:
                            startActivityForResult(extra_intent, 200);
                            break;
                    }
                    break;

                case 1:
                    selectedPhotoIndex = selectedIndex;
                    switch(sid) {
                        case 0:
                            startActivityForResult(extra_intent, 201);
                            break;
                        case 1:
                            startActivityForResult(extra_intent, 200);
                            break;
                    }
                    break;
            }
        } catch(Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Handles three stages. Camera capture (200) and gallery pick (201) both hand the image to
     * UCrop with the shared options. The crop result (UCrop.REQUEST_CROP) is shown in the slot
     * chosen by selectedPhotoIndex and then uploaded. A result other than RESULT_OK at any stage
     * does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Crop settings shared by both sources: JPEG at quality 100, a transparent dim layer, and
        // two aspect choices, a fixed 1:1 and a (0,0) entry, with index 1, the second one,
        // preselected.
        UCrop.Options options = new UCrop.Options();
        options.setDimmedLayerColor(Color.TRANSPARENT);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setAllowedGestures(UCropActivity.SCALE,UCropActivity.ROTATE,UCropActivity.ALL);
        options.setAspectRatioOptions(1,new AspectRatio("1*1", 1, 1),new AspectRatio("RATIO", 0,0));
        options.setToolbarTitle(getString(R.string.menu_photo_edit));
        options.setToolbarColor(ContextCompat.getColor(this,R.color.colorPrimary));

        switch(requestCode)
        {
            case 200:
                if(resultCode == RESULT_OK) {
                    File file = pictureMenu.getOutputFile();
                    // Returns quietly when the menu kept no output file for the camera shot.
                    if(file == null)
                        return;

                    String filepath = file.getAbsolutePath();
                    // The camera file first goes through rotatePicture, and the path it returns is
                    // the crop source. The crop writes to a fresh path from makeCropFilePath.
                    String filepathDst = ElanUtils.rotatePicture(filepath, appToken);
                    String cropPath = app.makeCropFilePath();
                    file = new File(cropPath);

                    UCrop.of(Uri.fromFile(new File(filepathDst)), Uri.fromFile(file))
                        .withMaxResultSize(PictureMenu.PHOTO_WIDTH,PictureMenu.PHOTO_HEIGHT)
                        .withOptions(options)
                        .start(this);
                }
                break;
            case 201:
                try {
                if(resultCode == RESULT_OK) {
                    // A gallery result carries a content URI, which is cropped directly with no
                    // rotation step.
                    Uri uri = data.getData();
                    if(uri == null)
                        return;

                        String cropPath = app.makeCropFilePath();
                        File file = new File(cropPath);
                        UCrop.of(uri, Uri.fromFile(file))
                                .withMaxResultSize(PictureMenu.PHOTO_WIDTH, PictureMenu.PHOTO_HEIGHT)
                                .withOptions(options)
                                .start(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case UCrop.REQUEST_CROP:
                if(resultCode == RESULT_OK)
                {
                    Uri uri = UCrop.getOutput(data);
                    if(uri == null)
                        return;

                    ImageView imgView = null;
                    // An index outside 0 to 2, such as the initial -1, leaves imgView null, and
                    // the crop result is then ignored.
                    switch(selectedPhotoIndex)
                    {
                        case 0:
                            imgView = mainPhotoView;
                            break;

                        case 1:
                            imgView = subPhotoView1;
                            break;

                        case 2:
                            imgView = subPhotoView2;
                            break;
                    }

                    try
                    {
                        // getPath works as a file path here because the crop destination was
                        // passed as a file URI.
                        String filepathDst = uri.getPath();
                        String md5 = ElanUtils.getMD5fromFile(filepathDst);
                        if (imgView != null) {
                            PhotoInfo item = (PhotoInfo) imgView.getTag();
                            item.setLocalFilePath(filepathDst);
                            item.setMd5hash(md5);
                            Picasso.get()
                                    .load(uri)
                                    .placeholder(R.drawable.bg_s_card_on_profile)
                                    .fit()
                                    .into(imgView);
                            imgView.setAdjustViewBounds(true);

                            // Slot 0 uploads with type "F" and slots 1 and 2 with type "S",
                            // replacing the type that onCreate set on the tag.
                            if (selectedPhotoIndex == 0) {
                                uploadPhoto(imgView, filepathDst, "F");
                            } else if (selectedPhotoIndex == 1 || selectedPhotoIndex == 2) {
                                uploadPhoto(imgView, filepathDst, "S");
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    /**
     * Wraps the reply in a message whose what is the request code, with the body under "data", and
     * sends it to handler. handleJoinResponse then runs on the handler's looper thread rather than
     * on the caller's thread.
     */
    @Override
    public void onJsonResult_HTTP(String data, int what)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        Bundle b = new Bundle();
        b.putString("data",data);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Only birthday results are accepted, and the date string is shown exactly as given. onClick
     * and onTouch later split it on "-" as year-month-day.
     */
    @Override
    public void onCalendarClickYes(int retType,String date)
    {
        if(retType == CalendarDialog.RETURN_BIRTHDAY)
        {
            birthdayInput.setText(date);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch( view.getId() )
        {
            case R.id.btnOk:
                PhotoInfo photoItem = (PhotoInfo)mainPhotoView.getTag();
                String nickname = nicknameInput.getText().toString();
                // "M" or "F" comes from whichever radio button is checked, and the value is empty
                // when neither is checked.
                String gender = (maleRadio.isChecked()) ? "M" : (femaleRadio.isChecked()) ? "F" : "";
                String birthday = birthdayInput.getText().toString();
                String greet = greetInput.getText().toString();
                int ret_res = 0;

                // The checks run in order and only the first failure is reported. For example,
                // with no main photo URL and an empty nickname, only the photo message appears.
                if( photoItem.getFirebaseUrl().length() == 0 )
                    ret_res = R.string.msg_input_photo;
                else if( nickname.length() == 0 )
                    ret_res = R.string.msg_input_nick;
                else if( gender.length() == 0 )
                    ret_res = R.string.msg_input_sex;
                else if( birthday.length() == 0 )
                    ret_res = R.string.msg_input_birthday;
                else if( greet.length() == 0 )
                    ret_res = R.string.msg_input_desc;
                if( ret_res != 0 )
                {
                    Toast.makeText(this, getString(ret_res), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    photoUrls = new JSONArray();
                    photoInfos = new JSONArray();
                    // Sends every photo in the list in upload order: its URL goes into photoUrls,
                    // and its flag, type and md5hash go into photoInfos. An exception on one item
                    // is logged and the loop moves on.
                    for(int i=0; i<photos.size(); i++) {
                        PhotoInfo item = photos.get(i);
                        try {
                            String url = item.getFirebaseUrl();
                            photoUrls.put(url);

                            String ptype = item.getPhotoType();
                            String md5 = item.getMd5hash();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("flag",item.getFlag());
                            jsonObject.put("type",ptype);
                            jsonObject.put("md5hash",md5);
                            photoInfos.put(jsonObject);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The token is read from the application again here rather than taken from the
                    // appToken copy.
                    String body = JsonRequests.join(app.getAppToken(), nickname, gender,
                            birthday, greet, photoUrls,photoInfos);
                    String url = ApiUrls.joinUrl(this);
                    httpRequest.sendRequest(url,body,ApiUrls.REQUEST_CODE_JOIN);
                }
                break;

            case R.id.imgPhotoM:
                // Each slot tap records its index before the menu opens, because onActivityResult
                // uses that index to place the cropped image.
                selectedPhotoIndex = 0;
                pictureMenu.createPictureDialog(0,0,"0");
                break;

            case R.id.imgPhotoS1:
                selectedPhotoIndex = 1;
                pictureMenu.createPictureDialog(0,1,"0");
                break;

            case R.id.imgPhotoS2:
                selectedPhotoIndex = 2;
                pictureMenu.createPictureDialog(0,2,"0");
                break;

            case R.id.edtBirthday:
                try
                {
                    int syear = Integer.valueOf("1970");
                    int eyear = Integer.valueOf("2000");
                    int smonth = 0;
                    int emonth = 11;
                    int sday = 1;
                    int eday = 31;

                    Calendar startCal = Calendar.getInstance();
                    // The selectable range runs from 1970-01-01 to 2000-12-31. set zeroes the
                    // hour, minute and second, but the milliseconds keep the value getInstance
                    // had.
                    startCal.set(syear, smonth, sday, 0, 0, 0);

                    Calendar endCal = Calendar.getInstance();
                    endCal.set(eyear, emonth, eday, 0, 0, 0);

                    // (1970 + 2000) / 2 is integer division giving 1985, Math.round leaves it
                    // unchanged, and adding 1 gives 1986. An empty field therefore opens at month
                    // index 4, day 15, in the same zero-based month scheme that the parse below
                    // produces.
                    int dyear = Math.round((syear + eyear) / 2) + 1;
                    int dmonth = 4;
                    int dday = 15;

                    if(birthdayInput.length() > 0)
                    {
                        // A value like 1990-03-07 gives year 1990, month index 2 and day 7. A
                        // value that does not split into three numbers throws, the dialog is not
                        // shown, and the error is only logged.
                        String[] birthdays = birthdayInput.getText().toString().split("-");
                        dyear = Integer.valueOf(birthdays[0]);
                        dmonth = Integer.valueOf(birthdays[1]) - 1;
                        dday = Integer.valueOf(birthdays[2]);
                    }


                    CalendarDialog dlg = new CalendarDialog(this);
                    dlg.setReturnType(CalendarDialog.RETURN_BIRTHDAY);
                    dlg.setOnCalendarListener(MembershipActivity.this);
                    dlg.setTxtTitle( getString(R.string.birthday) );
                    dlg.setDate(startCal.getTimeInMillis(), endCal.getTimeInMillis(), dyear, dmonth, dday);
                    dlg.show();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001:
                for(int i=0; i<grantResults.length; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    } else {

                    }
                }
                break;
        }
    }

    /**
     * Opens the birthday dialog when the finger is lifted, with the same range and defaults as the
     * click path but with a fixed title string instead of the resource. Returning false leaves the
     * event to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()) {
            case R.id.edtBirthday:
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        int syear = Integer.valueOf("1970");
                        int eyear = Integer.valueOf("2000");
                        int smonth = 0;
                        int emonth = 11;
                        int sday = 1;
                        int eday = 31;

                        Calendar startCal = Calendar.getInstance();
                        startCal.set(syear, smonth, sday, 0, 0, 0);

                        Calendar endCal = Calendar.getInstance();
                        endCal.set(eyear, emonth, eday, 0, 0, 0);

                        Calendar c = Calendar.getInstance();

                        int dyear = Math.round((syear + eyear) / 2) + 1;
                        int dmonth = 4;
                        int dday = 15;

                        if (birthdayInput.length() > 0) {
                            String[] birthdays = birthdayInput.getText().toString().split("-");
                            dyear = Integer.valueOf(birthdays[0]);
                            dmonth = Integer.valueOf(birthdays[1]) - 1;
                            dday = Integer.valueOf(birthdays[2]);
                        }

                        CalendarDialog dlg = new CalendarDialog(this);
                        dlg.setReturnType(CalendarDialog.RETURN_BIRTHDAY);
                        dlg.setOnCalendarListener(MembershipActivity.this);
                        dlg.setTxtTitle("생일");
                        dlg.setDate(startCal.getTimeInMillis(), endCal.getTimeInMillis(), dyear, dmonth, dday);
                        dlg.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        
        return false;
    }
}
