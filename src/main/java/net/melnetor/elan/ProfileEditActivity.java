/*
 * Lets the signed-in user edit their profile and manage up to three photos. onCreate fills the
 * form from the cached member record and tags each filled photo slot with its PhotoInfo. The done
 * and OK buttons check the form and send request 1002. Tapping a slot opens PictureMenu; its
 * choice leads through startActivityForResult and onActivityResult into a uCrop step. The cropped
 * file is then sent to Firebase Storage by uploadMainPhoto or uploadSubPhoto, and its download URL
 * is posted to the server. Every HTTP reply comes back through onJsonResult_HTTP, is handed to
 * handleResponse on the handler's thread, and updates the slot that photoIndex points to.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
 * Screen for editing the user's profile: nickname, gender, birthday, greeting and up to three
 * photos. Slot 0 is the main photo and slots 1 and 2 are sub photos. Each slot's view tag carries
 * its PhotoInfo, and photoIndex remembers which slot the current camera, crop, upload or delete
 * flow belongs to.
 */
public class ProfileEditActivity extends Activity implements View.OnClickListener, HttpCallback, CalendarClickListener, PictureMenuListener, View.OnTouchListener {

    /**
     * Sends HTTP replies back to the activity while holding it only through a WeakReference, so a
     * pending message does not keep a finished activity alive.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<ProfileEditActivity> activityRef;

        public WeakActivityHandler(ProfileEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, get() returns null and the message is
            // dropped without being handled.
            ProfileEditActivity activity = activityRef.get();
            if(activity != null) {
                // handleResponse runs on the thread whose looper this Handler was bound to when
                // the activity's field initializer created it.
                activity.handleResponse(msg);
            }
        }
    }

    //region 멤버변수
    private ImageView mainPhotoView = null;
    private ImageView subPhotoView1 = null;
    private ImageView subPhotoView2 = null;
    private ImageButton backButton = null;
    private TextView doneText = null;
    private EditText nicknameEdit = null;
    private RadioButton maleRadio = null;
    private RadioButton femaleRadio = null;
    private EditText birthdayEdit = null;
    private EditText greetEdit = null;
    private Button okButton = null;
    private PictureMenu pictureMenuHelper = null;
    private HttpClient requestSender = null;
    /**
     * Slot of the current photo flow: 0 is main, 1 and 2 are subs, and -1 means no slot has been
     * chosen yet. onClick sets it, a delete choice in onPictureMenuClick overwrites it, and
     * onActivityResult and handleResponse read it to pick the view.
     */
    private int photoIndex = -1;
    private ElanApplication app = null;
    private FirebaseAnalytics analytics = null;
    /**
     * Holds only the photos passed to uploadSubPhoto, and only for the isDuplicatePhoto filename
     * check; uploadMainPhoto never adds to it.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<>();
    /**
     * Read once in onCreate, then used by the delete request, the rotate step and both uploads.
     * The profile request and the main-photo change request ask app.getAppToken() again instead.
     */
    private String appToken = "";
    /**
     * Server idx of the last filled slot that was tapped; an empty slot leaves it unchanged. The
     * delete request and uploadMainPhoto's change request both send this value.
     */
    private String currentPhotoIdx = "";

    /**
     * Built during construction, so the Handler binds to the thread that creates the activity,
     * normally the main thread.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);
    //endregion 멤버변수

    //region UI이벤트

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        app = ElanApplication.getInstance();
        // The token is cached here before any request can be sent, because later flows read the
        // field rather than the application.
        appToken = app.getAppToken();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "프로필 수정", null);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        doneText = findViewById(R.id.txtDone);
        doneText.setOnClickListener(this);

        mainPhotoView = findViewById(R.id.imgPhotoM);
        // The slot number is stored under the R.string.image_idx key so it leaves the plain tag
        // free. The plain tag holds the slot's PhotoInfo, and every click, crop and response
        // handler reads it to tell an empty slot from a filled one.
        mainPhotoView.setTag(R.string.image_idx, "0");
        mainPhotoView.setOnClickListener(this);

        subPhotoView1 = findViewById(R.id.imgPhotoS1);
        subPhotoView1.setTag(R.string.image_idx, "1");
        subPhotoView1.setOnClickListener(this);

        subPhotoView2 = findViewById(R.id.imgPhotoS2);
        subPhotoView2.setTag(R.string.image_idx, "2");
        subPhotoView2.setOnClickListener(this);

        nicknameEdit = findViewById(R.id.edtNickname);
        // The nickname is shown but can't be focused for typing, yet its text is still checked and
        // sent when the form is saved.
        nicknameEdit.setFocusable(false);

        maleRadio = findViewById(R.id.radioBtnMale);
        femaleRadio = findViewById(R.id.radioBtnFemale);

        birthdayEdit = findViewById(R.id.edtBirthday);
        // TYPE_NULL stops the soft keyboard from appearing, so the birthday text only changes when
        // onCalendarClickYes writes the picked date.
        birthdayEdit.setInputType(InputType.TYPE_NULL);
        // The touch listener opens the date picker; see onTouch.
        birthdayEdit.setOnTouchListener(this);

        greetEdit = findViewById(R.id.edtGreet);

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        pictureMenuHelper = new PictureMenu(this);
        pictureMenuHelper.setOnMenuClickListener(this);

        requestSender = new HttpClient(this);
        requestSender.setOnHttpCallback(this);

        //프로필정보를 가져와서 갱신한다
        Member userProfile = app.getMyInfo();
        // Without a cached member record the screen has nothing to show, so it reports an error
        // and closes before any view is filled.
        if(userProfile == null) {
            Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //화면컨트롤에 데이터를 표시한다
        nicknameEdit.setText(userProfile.getNickname());
        greetEdit.setText(userProfile.getDescription());
        String birthDay = userProfile.getBirthDay();
        // A birthday that doesn't split into three parts keeps only its first part and gets
        // January 1st. For example, "1990" becomes "1990-01-01", which keeps the picker's
        // three-part parsing working. An empty birthday stays empty.
        String[] buff = birthDay.split("-");
        if(buff.length != 3 && birthDay.length() > 0) {
            birthDay = String.format("%s-%s-%s", buff[0], "01", "01");
        }
        birthdayEdit.setText(birthDay);

        // Any gender value other than "M" selects the female button, so one of the two radios is
        // always checked after loading.
        if(userProfile.getGender().equals("M")) {
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        }
        else {
            maleRadio.setChecked(false);
            femaleRadio.setChecked(true);
        }

        //사진을 표시한다
        for(int i = 0; i  < userProfile.getPhotoCount(); i++) {
            PhotoInfo p = userProfile.getPhoto(i);

            // Each photo is drawn from its Firebase URL, and the bg_s_card_on_profile placeholder
            // shows until Picasso finishes loading.
            String filePath = p.getFirebaseUrl();
            ImageView imageView = null;
            // A type "F" photo goes to the main slot. Other types fill subPhotoView1 first and
            // then subPhotoView2, based on whether subPhotoView1 already has a tag.
            if(p.getPhotoType().equals("F")) {
                Picasso.get()
                        .load(filePath)
                        .fit()
                        .placeholder(R.drawable.bg_s_card_on_profile)
                        .into(mainPhotoView);

                imageView = mainPhotoView;
            }
            else {
                if(subPhotoView1.getTag() == null) {
                    Picasso.get()
                            .load(filePath)
                            .fit()
                            .placeholder(R.drawable.bg_s_card_on_profile)
                            .into(subPhotoView1);

                    imageView = subPhotoView1;
                }
                else {
                    Picasso.get()
                            .load(filePath)
                            .fit()
                            .placeholder(R.drawable.bg_s_card_on_profile)
                            .into(subPhotoView2);

                    imageView = subPhotoView2;
                }
            }

            // Tagging here, inside the loop, is what makes the next non-"F" photo see
            // subPhotoView1 as taken and go to subPhotoView2.
            imageView.setTag(p);
        }

        //권한을 요청한다
        if(ElanUtils.isMarshmallow()) {
            // Only permissions not yet granted are requested, all at once under request code 1001;
            // if all are granted, no toast or dialog appears.
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            ArrayList<String> permissionList = new ArrayList<>();
            for(String permission : PERMISSIONS) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }

            if(permissionList.size() > 0) {
                Toast.makeText(this, getString(R.string.permission_txt_storage), Toast.LENGTH_SHORT).show();

                String[] data = new String[permissionList.size()];
                permissionList.toArray(data);
                ActivityCompat.requestPermissions(this, data, 1001);
            }
        }
    }

    @Override
    public void onClick(View view) {
        String message;

        // The OK button and the done text share one handler. Photo slots open the picture menu,
        // and the birthday case opens the same picker that onTouch builds.
        switch(view.getId()) {
            case R.id.btnBack:
            {
                finish();
                break;
            }
            case R.id.btnOk:
            case R.id.txtDone:
            {
                //정보를 수집한다
                String nickname = nicknameEdit.getText().toString();
                // Sex stays empty if neither radio is checked, which the validation below turns
                // into the gender prompt.
                String sex = "";
                if(maleRadio.isChecked()) sex = "M";
                else if(femaleRadio.isChecked()) sex = "F";
                String birthDay = birthdayEdit.getText().toString();
                String greet = greetEdit.getText().toString();

                message = "";

                // Fields are checked in a fixed order, and only the first empty one is reported.
                // For example, with a nickname but an empty greeting and birthday, only the
                // birthday prompt appears.
                if(nickname.length() == 0) {
                    message = getString(R.string.msg_input_nick);
                }
                else if(sex.length() == 0) {
                    message = getString(R.string.msg_input_sex);
                }
                else if(birthDay.length() == 0) {
                    message = getString(R.string.msg_input_birthday);
                }
                else if(greet.length() == 0) {
                    message = getString(R.string.msg_input_desc);
                }

                if(message.length() > 0) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                //프로필 수정 데이터를 전송한다
                String url = ApiUrls.profileModifyUrl(this);
                // The token is fetched from the application again here rather than from the cached
                // appToken field.
                String request = JsonRequests.modifyProfile(
                        app.getAppToken(),
                        nickname,
                        sex,
                        birthDay,
                        greet
                );
                // The reply comes back through onJsonResult_HTTP with code 1002; handleResponse
                // closes the screen when rsCode is "0".
                requestSender.sendRequest(url, request, 1002);

                break;
            }
            case R.id.edtBirthday:
            {
                try {
                    // The picker's selectable range runs from 1970-01-01 to 2000-12-31; months are
                    // zero-based in Calendar, so 0 is January and 11 is December.
                    Calendar start = Calendar.getInstance();
                    start.set(Integer.valueOf("1970"), 0, 1, 0, 0, 0);
                    Calendar end = Calendar.getInstance();
                    end.set(Integer.valueOf("2000"), 11, 31, 0, 0, 0);

                    // Default date when the field is empty: round((1970 + 2000) / 2) + 1 =
                    // round(1985.0) + 1 = 1986, with month 4 (May, zero-based) and day 15.
                    int year = Math.round((Float.valueOf("1970")+Float.valueOf("2000"))/2) + 1;
                    int month = 4;
                    int day = 15;
                    // A filled field is split on "-" and the month is made zero-based. For
                    // example, "1990-03-07" gives year 1990, month 2 and day 7. A malformed value
                    // throws, the exception is caught and printed, and no dialog opens.
                    if(birthdayEdit.length() > 0) {
                        String[] buff = birthdayEdit.getText().toString().split("-");
                        year = Integer.valueOf(buff[0]);
                        month = Integer.valueOf(buff[1]) - 1;
                        day = Integer.valueOf(buff[2]);
                    }

                    CalendarDialog calendarDialog = new CalendarDialog(this);
                    calendarDialog.setReturnType(CalendarDialog.RETURN_BIRTHDAY);
                    calendarDialog.setOnCalendarListener(this);
                    calendarDialog.setTxtTitle(getString(R.string.birthday));
                    calendarDialog.setDate(
                            start.getTimeInMillis(),
                            end.getTimeInMillis(),
                            year,
                            month,
                            day
                    );
                    calendarDialog.show();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.imgPhotoM:
            {
                // Set before the menu opens, because a MENU_BASIC choice doesn't pass the slot
                // back, and the crop result needs it to know which view to fill.
                photoIndex = 0;
                PhotoInfo p = (PhotoInfo)mainPhotoView.getTag();
                // An empty slot sends "0" as the idx and leaves currentPhotoIdx holding whatever
                // it had before.
                if(p == null) {
                    pictureMenuHelper.createPictureDialog(PictureMenu.MENU_BASIC, photoIndex, "0");
                    break;
                }
                // The main slot always gets MENU_BASIC, even when filled, so it can be replaced
                // but not deleted from this screen.
                currentPhotoIdx = p.getIdx();
                pictureMenuHelper.createPictureDialog(PictureMenu.MENU_BASIC, photoIndex, currentPhotoIdx);
                break;
            }
            case R.id.imgPhotoS1:
            {
                photoIndex = 1;
                PhotoInfo p = (PhotoInfo)subPhotoView1.getTag();
                if(p == null) {
                    pictureMenuHelper.createPictureDialog(PictureMenu.MENU_BASIC, photoIndex, "0");
                    break;
                }
                currentPhotoIdx = p.getIdx();
                // A filled sub slot gets MENU_DELETE; an empty one gets MENU_BASIC, like the
                // branch above.
                pictureMenuHelper.createPictureDialog(PictureMenu.MENU_DELETE, photoIndex, currentPhotoIdx);
                break;
            }
            case R.id.imgPhotoS2:
            {
                photoIndex = 2;
                PhotoInfo p = (PhotoInfo)subPhotoView2.getTag();
                if(p == null) {
                    pictureMenuHelper.createPictureDialog(PictureMenu.MENU_BASIC, photoIndex, "0");
                    break;
                }
                currentPhotoIdx = p.getIdx();
                pictureMenuHelper.createPictureDialog(PictureMenu.MENU_DELETE, photoIndex, currentPhotoIdx);
                break;
            }
        }
    }
    //endregion

    //region 이벤트 구현모듈

    @Override
    public void onCalendarClickYes(int type, String date) {
        // Only birthday results are applied; the date string is written as given, and the save
        // step sends it as is.
        if(type == CalendarDialog.RETURN_BIRTHDAY) {
            birthdayEdit.setText(date);
        }
    }

    @Override
    public void onJsonResult_HTTP(String json, int requestCode) {
        // This callback may run off the UI thread. The JSON is put into a Bundle under "data" and
        // the request code into what, so handleResponse can do the UI work on the handler's
        // thread.
        Message msg = handler.obtainMessage();
        msg.what = requestCode;

        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    @Override
    public void onPictureMenuClick(int action, int code, Intent extraData, int index, String idx) {
        try {
            // For MENU_BASIC, code 0 starts request 201, whose result carries a content Uri; code
            // 1 starts request 200, whose result reads the file PictureMenu prepared. Other codes
            // do nothing.
            if(action == PictureMenu.MENU_BASIC) {
                if(code == 0) {
                    startActivityForResult(extraData, 201);
                }
                else if(code == 1) {
                    startActivityForResult(extraData, 200);
                }
            }
            else if(action == PictureMenu.MENU_DELETE) {
                // The delete flow takes its slot from the menu rather than from onClick, and
                // handleResponse reads it when the delete reply arrives.
                photoIndex = index;
                // Only code 0 sends the delete request, using the currentPhotoIdx saved when the
                // slot was tapped; other codes close the menu without a request.
                if(code == 0) {
                    //선택한 자료를 서버에서 삭제한다
                    String url = ApiUrls.deletePhoto(this);
                    String request = JsonRequests.deletePhoto(appToken, currentPhotoIdx);
                    requestSender.sendRequest(url, request, ApiUrls.REQUEST_CODE_USER_SUB_PHOTO_DEL);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop options are rebuilt on every result: a transparent dim layer, JPEG output at
        // quality 100, and scale, rotate and all gestures allowed.
        UCrop.Options options = new UCrop.Options();
        options.setDimmedLayerColor(0);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
        // The first argument is the default aspect-ratio index, so the second entry, "RATIO", is
        // preselected over the square 1*1 option.
        options.setAspectRatioOptions(1,
                new AspectRatio("1*1", 1, 1),
                new AspectRatio("RATIO", 0, 0)
        );
        options.setToolbarTitle(getString(R.string.menu_photo_edit));
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Both pick results end in the same crop call, each writing to a fresh path from
        // makeCropFilePath, and that crop returns as UCrop.REQUEST_CROP. Canceled results are
        // ignored.
        if(requestCode == 200) {
            if(resultCode == RESULT_OK) {
                // The file comes from PictureMenu, not from the result Intent; if PictureMenu has
                // no file, the flow stops quietly.
                File outputFile = pictureMenuHelper.getOutputFile();
                if(outputFile == null) return;

                String photoPath = outputFile.getAbsolutePath();
                // rotatePicture returns the path to crop, and that returned path, not the
                // original, becomes the crop source.
                photoPath = ElanUtils.rotatePicture(photoPath, appToken);

                String cropFile = app.makeCropFilePath();
                File mCropFile = new File(cropFile);

                UCrop.of(Uri.fromFile(new File(photoPath)), Uri.fromFile(mCropFile))
                        .withMaxResultSize(PictureMenu.PHOTO_WIDTH, PictureMenu.PHOTO_HEIGHT)
                        .withOptions(options)
                        .start(this);
            }
        }
        else if(requestCode == 201) {
            if(resultCode == RESULT_OK) {
                // If the result has no Uri, nothing is cropped and the flow ends.
                Uri uri = data.getData();
                if(uri == null) return;

                String cropFile = app.makeCropFilePath();
                File mCropFile = new File(cropFile);

                UCrop.of(uri, Uri.fromFile(mCropFile))
                        .withMaxResultSize(PictureMenu.PHOTO_WIDTH, PictureMenu.PHOTO_HEIGHT)
                        .withOptions(options)
                        .start(this);
            }
        }
        else if(requestCode == UCrop.REQUEST_CROP) {
            // A crop result is applied only if photoIndex is 0, 1 or 2; any other value leaves
            // thumbView null, so nothing is shown or uploaded.
            if(resultCode == RESULT_OK) {
                Uri resultUri =  UCrop.getOutput(data);
                if(resultUri == null) return;

                // The thumbnail is tagged and drawn before the upload finishes, so the slot counts
                // as filled even if the upload later fails.
                ImageView thumbView = null;
                if(photoIndex == 0) thumbView = mainPhotoView;
                else if(photoIndex == 1) thumbView = subPhotoView1;
                else if(photoIndex == 2) thumbView = subPhotoView2;

                try {
                    String photoPath = resultUri.getPath();

                    //사진을 서버에 전송하기 위해서 내부변수에 설정한다.
                    String md5 = ElanUtils.getMD5fromFile(photoPath);
                    // The MD5 is computed here for the tag, and the upload methods compute it
                    // again from the same path for the storage metadata.
                    if(thumbView != null) {
                        PhotoInfo p = (PhotoInfo)thumbView.getTag();
                        // The existing PhotoInfo is reused when there is one, so its server idx
                        // and flag survive a re-crop. Only an empty slot gets a fresh item.
                        if(p == null) p = new PhotoInfo();
                        p.setLocalFilePath(photoPath);
                        p.setMd5hash(md5);
                        thumbView.setTag(p);

                        Picasso.get()
                                .load(resultUri)
                                .fit()
                                .placeholder(R.drawable.bg_s_card_on_profile)
                                .into(thumbView);

                        // Slot 0 uploads as type "F" through the change-photo flow. Slots 1 and 2
                        // upload as type "S" with flag "T1" or "T2" through the add-photo flow.
                        if(photoIndex == 0) {
                            uploadMainPhoto(photoPath, "F");
                        }
                        else {
                            // The final else can't be reached here, since photoIndex is known to
                            // be 1 or 2 by this point, but it makes sure no sub upload goes out
                            // without a flag.
                            String photoType = "";
                            if(photoIndex == 1) photoType = "T1";
                            else if(photoIndex == 2) photoType = "T2";
                            else return;
                            uploadSubPhoto(photoPath, "S", photoType);
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 1001)
        {
            for(int i  =0; i < grantResults.length; i++) {
                int code = grantResults[i];
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()) {
            case R.id.edtBirthday:
            {
                // Acting only on ACTION_UP opens the picker once per tap instead of on every move
                // event. The date logic matches the onClick birthday case above.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        Calendar start = Calendar.getInstance();
                        start.set(Integer.valueOf("1970"), 0, 1, 0, 0, 0);
                        Calendar end = Calendar.getInstance();
                        end.set(Integer.valueOf("2000"), 11, 31, 0, 0, 0);
                        Calendar today = Calendar.getInstance();

                        int year = Math.round((Float.valueOf("1970")+Float.valueOf("2000"))/2) + 1;
                        int month = 4;
                        int day = 15;
                        if(birthdayEdit.length() > 0) {
                            String[] buff = birthdayEdit.getText().toString().split("-");
                            year = Integer.valueOf(buff[0]);
                            month = Integer.valueOf(buff[1]) - 1;
                            day = Integer.valueOf(buff[2]);
                        }

                        CalendarDialog calendarDialog = new CalendarDialog(this);
                        calendarDialog.setReturnType(CalendarDialog.RETURN_BIRTHDAY);
                        calendarDialog.setOnCalendarListener(this);
                        calendarDialog.setTxtTitle(getString(R.string.birthday));
                        calendarDialog.setDate(
                                start.getTimeInMillis(),
                                end.getTimeInMillis(),
                                year,
                                month,
                                day
                        );
                        calendarDialog.show();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }

        // Returning false leaves the event unconsumed, so the EditText still does its default
        // touch handling after the picker opens.
        return false;
    }

    //endregion

    //region 프로필 이미지 관련
    protected void uploadSubPhoto(String filePath, String type, String flag) {
        // Shows the loading dialog, uploads the file, gets its download URL, then posts it with
        // type and flag. The REQUEST_CODE_USER_SUB_PHOTO_ADD reply updates the slot in
        // handleResponse. Every exit path after the upload starts dismisses the loading dialog in
        // onComplete.
        try {
            app.loadingTask(ProfileEditActivity.this);

            //파일이름을 만든다
            File file = new File(filePath);
            String md5 = ElanUtils.getMD5fromFile(filePath);     //파일MD5

            // The storage object name is the last path segment of the file. For example,
            // "/x/y/crop.jpg" becomes "crop.jpg", so two files with the same name map to the same
            // storage object.
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            String photoType = type;

            //파이어베이스 객체코드를 만든다
            PhotoInfo photoItem = new PhotoInfo();
            photoItem.setLocalFilePath(filePath);
            photoItem.setPhotoType(photoType);
            photoItem.setFilename(filename);
            photoItem.setMd5hash(md5);

            //중복자료인가?
            if(!isDuplicatePhoto(photoItem)) {
                //리스트에 사진경로를 추가한다
                photoList.add(photoItem);
            }

            //파이어베이스 스토리지에 전송한다
            String storagePath = getString(R.string.firebase_storage_photo);
            // Objects go under the bucket location in the firebase_storage_photo string resource,
            // one child per filename.
            FirebaseStorage storage = FirebaseStorage.getInstance();
            final StorageReference storageReference = storage.getReferenceFromUrl(storagePath).child(filename);

            //다운로드 Url을 취득한다
            Task<Uri> urlTask = storageReference.putFile(Uri.fromFile(file))
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        // Chaining on the upload task lets one listener receive the download URL;
                        // it is only requested after putFile succeeds.
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if(!task.isSuccessful()) {
                                return null;
                            }

                            return storageReference.getDownloadUrl();
                        }
                    });

            urlTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if(task.isSuccessful()) {
                        // The loading dialog closes as soon as the URL is known; the metadata
                        // update and the server post go on without it.
                        app.loadingDismiss();

                        // The PhotoInfo built above gets the URL, but it is only the copy kept in
                        // photoList; the slot's tag is updated later from the server reply.
                        String downloadUri = task.getResult().toString();
                        photoItem.setFirebaseUrl(downloadUri);  //다운로드Uri를 설정한다.

                        //커스텀매터 데이터를 업로드한다
                        StorageMetadata metadata = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .setCustomMetadata("appToken", appToken)    //사용자토큰
                                .setCustomMetadata("md5", md5)              //파일MD5
                                .build();
                        // The metadata update isn't waited for or checked; the server post below
                        // goes out whether or not it succeeds.
                        storageReference.updateMetadata(metadata);

                        //서버에 사진 정보를 전송한다
                        try {
                            // The request carries two parallel one-element arrays: the URL list
                            // and a list of {flag, type} objects for the same photo.
                            JSONArray arr1 = new JSONArray();
                            arr1.put(downloadUri);  //FireBase에 반영된 Url

                            JSONObject obj2 = new JSONObject();
                            obj2.put("flag", flag);
                            obj2.put("type", photoType);
                            JSONArray arr2 = new JSONArray();
                            arr2.put(obj2);

                            String url = ApiUrls.photoSubAUrl(ProfileEditActivity.this);
                            String request = JsonRequests.subPhoto(appToken, arr1, arr2);
                            requestSender.sendRequest(url, request, ApiUrls.REQUEST_CODE_USER_SUB_PHOTO_ADD);
                        }
                        catch(Exception e) {e.printStackTrace();}
                    }
                    else {
                        app.loadingDismiss();
                        Toast.makeText(ProfileEditActivity.this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two photos count as the same when their filenames match; the MD5 isn't compared. An empty
     * photoList always gives false.
     */
    protected boolean isDuplicatePhoto(PhotoInfo photoItem) {
        for(PhotoInfo p : photoList) {
            if(p.getFilename().equals(photoItem.getFilename())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Follows the same upload, download-URL and metadata steps as uploadSubPhoto, then asks the
     * server to replace the photo with currentPhotoIdx through REQUEST_CODE_USER_CHANGE_PHOTO.
     * Unlike the sub upload, the photo is not recorded in photoList.
     */
    protected void uploadMainPhoto(String filePath, String type) {
        try {
            app.loadingTask(ProfileEditActivity.this);

            //파일이름을 만든다
            File file = new File(filePath);
            String md5 = ElanUtils.getMD5fromFile(filePath);     //파일MD5

            // The same last-segment naming as the sub upload, so a main and a sub photo with the
            // same filename share one storage object.
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            String photoType = type;

            //파이어베이스 객체코드를 만든다
            PhotoInfo photoItem = new PhotoInfo();
            photoItem.setLocalFilePath(filePath);
            photoItem.setPhotoType(photoType);
            photoItem.setFilename(filename);
            photoItem.setMd5hash(md5);

            //파이어베이스 스토리지에 전송한다
            String storagePath = getString(R.string.firebase_storage_photo);
            FirebaseStorage storage = FirebaseStorage.getInstance();
            final StorageReference storageReference = storage.getReferenceFromUrl(storagePath).child(filename);

            //다운로드 Url을 취득한다
            Task<Uri> urlTask = storageReference.putFile(Uri.fromFile(file))
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if(!task.isSuccessful()) {
                                return null;
                            }

                            return storageReference.getDownloadUrl();
                        }
                    });

            urlTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if(task.isSuccessful()) {
                        app.loadingDismiss();

                        String downloadUri = task.getResult().toString();
                        photoItem.setFirebaseUrl(downloadUri);  //다운로드Uri를 설정한다.

                        //커스텀매터 데이터를 업로드한다
                        StorageMetadata metadata = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .setCustomMetadata("appToken", appToken)    //사용자토큰
                                .setCustomMetadata("md5", md5)              //파일MD5
                                .build();
                        storageReference.updateMetadata(metadata);

                        //서버에 사진을 교체한다
                        try {
                            JSONArray arr1 = new JSONArray();
                            arr1.put(downloadUri);  //FireBase에 반영된 Url

                            JSONObject obj = new JSONObject();
                            // The flag comes from the freshly built PhotoInfo, which sets no flag
                            // in this method, while type is the "F" passed in.
                            obj.put("flag", photoItem.getFlag());
                            obj.put("type", photoItem.getPhotoType());
                            JSONArray arr2 = new JSONArray();
                            arr2.put(obj);

                            String url = ApiUrls.photoModifyUrl(ProfileEditActivity.this);
                            // currentPhotoIdx tells the server which photo to replace; it holds
                            // the main photo's idx only if the main slot was filled when it was
                            // tapped.
                            String request = JsonRequests.modifyMainPhoto(app.getAppToken(), currentPhotoIdx, arr1, arr2);
                            requestSender.sendRequest(url, request, ApiUrls.REQUEST_CODE_USER_CHANGE_PHOTO);
                        }
                        catch(Exception e) {e.printStackTrace();}
                    }
                    else {
                        app.loadingDismiss();
                        Toast.makeText(ProfileEditActivity.this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region 서버 응답처리
    private void handleResponse(Message msg) {
        // Each reply is checked by its rsCode, where "0" means success; otherwise the server's
        // message is shown. JSON errors are only printed, so the screen stays as it was.
        String resultData = "";
        switch(msg.what) {
            // A successful profile save closes the screen, and the photo replies below stay on it.
            case 1002: {
                resultData = msg.getData().getString("data");

                try {
                    JSONObject object = new JSONObject(resultData);
                    if(object.getString("rsCode").equals("0")) {
                        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else {
                        Toast.makeText(this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case ApiUrls.REQUEST_CODE_USER_CHANGE_PHOTO: {
                resultData = msg.getData().getString("data");

                try {
                    JSONObject root = new JSONObject(resultData);
                    if(root.getString("rsCode").equals("0")) {
                        JSONArray array = root.getJSONArray("photo");
                        // Every entry in the photo array is read, and the fields idx, type, flag
                        // and url are all required; a missing one throws and skips the rest.
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String idx = obj.getString("idx");
                            String photoType = obj.getString("type");
                            String flag = obj.getString("flag");
                            String url = obj.getString("url");

                            //사진의 정보를 설정한다
                            if(photoType.equals("F")) {
                                // This assumes the main view already holds a PhotoInfo. The crop
                                // result sets that tag before uploadMainPhoto, which sends request
                                // 1006. Only entries of type "F" are applied; others are ignored.
                                PhotoInfo p = (PhotoInfo)mainPhotoView.getTag();
                                p.setIdx(idx);
                                p.setPhotoType(photoType);
                                p.setFlag(flag);
                                p.setFirebaseUrl(url);
                            }
                        }

                        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, root.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            // Entries are applied to the slot from photoIndex: 1 updates subPhotoView1 and any
            // other value updates subPhotoView2. If several entries come back, each overwrites the
            // same tag and the last one wins.
            case ApiUrls.REQUEST_CODE_USER_SUB_PHOTO_ADD: {
                resultData = msg.getData().getString("data");

                try {
                    JSONObject root = new JSONObject(resultData);
                    if(root.getString("rsCode").equals("0")) {
                        JSONArray array = root.getJSONArray("photo");
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String idx = obj.getString("idx");
                            String photoType = obj.getString("type");
                            String flag = obj.getString("flag");
                            String url = obj.getString("url");

                            //사진의 정보를 설정한다
                            ImageView imageView = null;
                            if(photoIndex == 1) imageView = subPhotoView1;
                            else imageView = subPhotoView2;
                            PhotoInfo p = (PhotoInfo)imageView.getTag();
                            // A slot without a tag gets a new PhotoInfo here, so after this reply
                            // the slot always has a tag carrying the server's idx, which later
                            // taps use for delete.
                            if(p == null) p = new PhotoInfo();
                            p.setIdx(idx);
                            p.setPhotoType(photoType);
                            p.setFlag(flag);
                            p.setFirebaseUrl(url);
                            imageView.setTag(p);
                        }

                        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, root.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case ApiUrls.REQUEST_CODE_USER_SUB_PHOTO_DEL: {
                resultData = msg.getData().getString("data");

                try {
                    JSONObject object = new JSONObject(resultData);
                    // A non-zero rsCode leaves the slot untouched and shows no message, unlike the
                    // other replies.
                    if(object.getString("rsCode").equals("0")) {
                        // photoIndex was set from the menu's index when the delete was chosen.
                        // Index 1 clears the first sub slot; any other value clears the second.
                        // The slot goes back to the placeholder image with no PhotoInfo, so the
                        // next tap treats it as empty.
                        if(photoIndex == 1) {
                            subPhotoView1.setTag(null);
                            subPhotoView1.setImageResource(R.drawable.bg_s_card_on_profile);
                        }
                        else {
                            subPhotoView2.setTag(null);
                            subPhotoView2.setImageResource(R.drawable.bg_s_card_on_profile);
                        }

                        Toast.makeText(this, getString(R.string.msg_done), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }
    //endregion

}
