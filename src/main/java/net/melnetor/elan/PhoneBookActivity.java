/*
 * Lists the device's phone contacts, lets the user upload them to the server with a block flag,
 * and closes with RESULT_OK once the server replies with rsCode "0". onCreate wires the views and
 * HttpClient, then fills the list either at once or after READ_CONTACTS is granted in
 * onRequestPermissionsResult. Tapping the done text turns every adapter row into JSON and posts
 * it. The HTTP callback wraps the reply in a Message for ResultHandler, which passes it to
 * handleJsonMessage. The adapter is the shared state: loadContacts fills it and sendContacts reads
 * it, so sending before any contacts load posts an empty data array.
 */
package net.melnetor.elan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 주소록 화면
 */
public class PhoneBookActivity extends Activity implements HttpCallback, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The application is only used to read the auth token once in onCreate, and sendContacts later
     * puts that token in the request body.
     */
    private ElanApplication application = null;
    private HttpClient httpRequester = null;    /* 서버처리 Helper */
    private FirebaseAnalytics analytics = null; /* Firebase Analytics Interface */
    private String token = "";

    private ImageButton backButton = null;
    private TextView doneButton = null;

    private SwipeRefreshLayout refreshLayout = null;

    private PhoneBookAdapter adapter = null; /* Adapter */
    private ListView listView = null;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
        }
    };

    /* 결과를 처리합니다. */
    private final ResultHandler handler = new ResultHandler(this);

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a closed screen
     * reachable; if the activity has been collected, the message is dropped.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<PhoneBookActivity> activityRef;

        public ResultHandler(PhoneBookActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhoneBookActivity activity = activityRef.get();

            if (activity != null) {
                activity.handleJsonMessage(msg);
            }
        }
    }

    // 메세지 처리
    private void handleJsonMessage(Message msg) {

        // Only the contact-upload reply is handled and any other request code is ignored; the
        // refresh spinner is stopped before parsing, whatever the outcome.
        if (msg.what == ApiUrls.REQUEST_CODE_USER_ADDR_BLOCK) { // 연락처 업데이트
            refreshLayout.setRefreshing(false);

            Bundle bun = msg.getData();
            String jsonData = bun.getString("data");
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                String rsCode = jsonObject.getString("rsCode");
                // Any rsCode other than "0" leaves the screen open without feedback, and a parse
                // failure is only logged.
                if (rsCode.equals("0")) {
                    setResult(RESULT_OK);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 연락처 로딩
     */
    protected void loadContacts() {
        try {
            Uri contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // The order of the columns sets the indexes read below: 0 is the number, 1 the name, 2
            // the photo id and 3 the id. Rows come per phone-number entry sorted by name, so a
            // contact with two numbers shows up twice.
            String[] columns = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts._ID};
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            Cursor cursor = getContentResolver().query(contacts, columns, null, null, sortOrder);
            // With no contacts there is no first row, and the loop is skipped.
            if (cursor.moveToFirst())// 중요!!
            do {
                String number = cursor.getString(0);
                String name = cursor.getString(1);
                long photoId = cursor.getLong(2);
                long personId = cursor.getLong(3);

                PhoneContact phoneContact = new PhoneContact();
                phoneContact.setPhotoId(photoId);
                phoneContact.setPersonId(personId);
                phoneContact.setDisplayName(name);
                phoneContact.setPhoneNumber(number);
                // Items are appended to whatever the adapter already holds, so running this a
                // second time lists each contact again.
                adapter.add(phoneContact);
            } while (cursor.moveToNext());
            cursor.close();

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 연락처 전송
     */
    protected void sendContacts() {
        try {
            // The URL is the host from ApiUrls joined directly with the path stored in the
            // userAddrBlock string resource.
            String reqUrl = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.userAddrBlock));
            JSONObject jsMain = new JSONObject();
            jsMain.put("token", this.token);
            JSONArray jsArray = new JSONArray();

            // Each row becomes one array entry, giving a body shaped like
            // {"token":"…","data":[{"name":"<base64>","number":"<base64>","block":"Y"}]}, with "N"
            // for rows that are not blocked.
            for (int i = 0; i < adapter.getCount(); i++) {
                PhoneContact contact = adapter.getItem(i);
                String name = contact.getDisplayName();
                String number = contact.getPhoneNumber();

                // The name and number are Base64-encoded by ElanUtils before they go into the
                // JSON.
                String encName = ElanUtils.encodeBase64(name);
                String encNumber = ElanUtils.encodeBase64(number);

                JSONObject jsItem = new JSONObject();
                jsItem.put("name", encName);
                jsItem.put("number", encNumber);
                jsItem.put("block", contact.isBlock() ? "Y" : "N");

                jsArray.put(jsItem);
            }

            jsMain.put("data", jsArray);

            // The reply comes back through onJsonResult_HTTP tagged with this same request code,
            // which is how handleJsonMessage recognizes it.
            httpRequester.sendRequest(reqUrl, jsMain.toString(), ApiUrls.REQUEST_CODE_USER_ADDR_BLOCK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 연락처 접근 권한 확인
     */
    protected void requestContactsPermission() {
        String[] appPermissions = new String[]{
                Manifest.permission.READ_CONTACTS
        };

        ArrayList<String> arrayPermissions = new ArrayList<>();

        // Only permissions that are not yet granted are collected, so the system dialog asks just
        // for what is missing.
        for (String appPermission : appPermissions) {
            if (ContextCompat.checkSelfPermission(this, appPermission) != PackageManager.PERMISSION_GRANTED) {
                // 허용되지 않은 경우 - 권환요청
                arrayPermissions.add(appPermission);
            }
        }

        if (arrayPermissions.size() > 0) {
            //permission 허용 요청
            Toast.makeText(PhoneBookActivity.this, getString(R.string.msg_permission), Toast.LENGTH_SHORT).show();
            // Request code 1001 has to match the check in onRequestPermissionsResult, or the grant
            // would never trigger loadContacts.
            ActivityCompat.requestPermissions(PhoneBookActivity.this, arrayPermissions.toArray(new String[arrayPermissions.size()]), 1001);
        } else {
            // 이미 허용된 경우 바로 로딩
            loadContacts();
        }
    }


    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            case R.id.btnBack:
                // Back closes the screen as cancelled without sending anything.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.txtDone:
                // Done does not close the screen itself; it closes only when the success reply
                // reaches handleJsonMessage.
                sendContacts();
                break;

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook);

        this.application = ElanApplication.getInstance();

        this.token = this.application.getAppToken();
        // The activity registers itself as the HTTP callback, so server replies arrive in
        // onJsonResult_HTTP.
        this.httpRequester = new HttpClient(this);
        this.httpRequester.setOnHttpCallback(this);

        /* GA 수집 화면 이름 설정 */
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.analytics.setCurrentScreen(this, "연락처 화면", null);

        this.backButton = (ImageButton) findViewById(R.id.btnBack);
        this.backButton.setOnClickListener(this);

        this.doneButton = findViewById(R.id.txtDone);
        this.doneButton.setOnClickListener(this);

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        this.refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // The adapter has to exist before either loading path below runs, because loadContacts
        // adds items to it.
        this.adapter = new PhoneBookAdapter(this, R.layout.view_past_people);
        this.listView = findViewById(R.id.listView);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

        // When ElanUtils.isMarshmallow() is true, the runtime permission path is taken. Otherwise
        // contacts load straight away.
        if (ElanUtils.isMarshmallow()) {
            requestContactsPermission();
        } else {
            loadContacts();
        }


    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            PhoneContact phoneContact = this.adapter.getItem(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //---[ 서버 메시지 핸들러 ]-----------------------------------------------------------
    @Override
    public void onJsonResult_HTTP(String jsonString, int what) {
        // Copies the response string into a Message so handleJsonMessage runs on the thread whose
        // looper the handler was created with, here the one that built the activity.
        Message msg = this.handler.obtainMessage();
        msg.what = what;

        Bundle bundle = new Bundle();
        bundle.putString("data", jsonString);
        msg.setData(bundle);

        this.handler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            // An empty result, as when the dialog is dismissed, or a denial only shows the
            // permission toast, and the list stays empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Toast.makeText(this, getString(R.string.msg_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
