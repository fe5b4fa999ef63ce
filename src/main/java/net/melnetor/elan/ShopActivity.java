/*
 * Runs a shop screen with three features: Play in-app purchases through a bound billing service, a
 * rewarded video ad that grants free points, and a featured profile card loaded from the server.
 * Server replies arrive in onJsonResult_HTTP and are passed as Messages to the handler, whose
 * handleResponse picks a branch by request code. A purchase starts in billingBuyItem, which stores
 * a developer payload. onActivityResult then checks the Play result, consumes completed purchases,
 * and forwards a purchase to the server only when the payload it returns matches the stored one. A
 * runnable checks the ad every second to show or hide the free point card.
 */
package net.melnetor.elan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.vending.billing.IInAppBillingService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ShopActivity extends Activity implements HttpCallback, View.OnClickListener, RewardedVideoAdListener {

  /**
   * Request code passed to startIntentSenderForResult for every purchase tile and matched in
   * onActivityResult.
   */
  public static final int BILLING_INAPP_REQUEST = 7777;

  private ElanApplication app = null;
  private HttpClient httpClient = null;

  private FirebaseAnalytics analytics = null;

  private String appToken = "";

  private RewardedVideoAd rewardedAd = null;

  private ImageButton backButton = null;
  private CardView datingCard = null;
  private CardView freePointCard = null;

  private LinearLayout item3000Layout = null;
  private LinearLayout item5000Layout = null;
  private LinearLayout item10000Layout = null;
  private LinearLayout item30000Layout = null;
  private LinearLayout item50000Layout = null;

  /**
   * Null until the service connection completes, and null again after a disconnect; billingBuyItem
   * does nothing while it is null.
   */
  private IInAppBillingService billingService = null;
  /**
   * Payload sent with the latest purchase request. A purchase result is forwarded to the server
   * only when its developerPayload equals this value.
   */
  private String developerPayload = "";

  private ElanMessageDialog messageDialog = null;

  private ImageView profileImage = null;
  private TextView nicknameText = null;
  private TextView genderText = null;
  private TextView descText = null;

  private ImageButton memoButton = null;
  private ImageButton chatButton = null;

  private MemoDialog memoDialog = null;
  private ChatRequestDialog chatDialog = null;

  /**
   * Profile from the last successful dating reply. It is null until that reply arrives, and the
   * profile, memo and chat buttons do nothing while it is null.
   */
  private Member currentUser = null;

  private ServiceConnection billingConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Wraps the binder in the AIDL proxy so that getBuyIntent and consumePurchase can be called
      // on it.
      billingService = IInAppBillingService.Stub.asInterface(service);
    }
  };

  /**
   * Created on the main thread during construction and holds the activity weakly. It handles both
   * server replies and the delayed runnables posted by this class.
   */
  private final ShopHandler handler = new ShopHandler(this);

  private static class ShopHandler extends Handler {
    private final WeakReference<ShopActivity> activityRef;

    public ShopHandler(ShopActivity activity) {
      activityRef = new WeakReference<ShopActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ShopActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleResponse(msg);
      }
    }
  }

  /**
   * Checks the ad once a second: the free point card is visible only while an ad is loaded. The
   * repost is in finally, so an exception in one check does not stop the loop; onDestroy removes
   * it.
   */
  private Runnable checkRewardRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        if (rewardedAd.isLoaded()) {
          // show
          freePointCard.setVisibility(View.VISIBLE);

        } else {
          freePointCard.setVisibility(View.GONE);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        handler.postDelayed(checkRewardRunnable, 1000);
      }
    }
  };

  private void handleResponse(Message msg) {
    String jsonData = "";
    JSONObject jsonObject = null;

    // msg.what is the request code of the call being answered; a code that no case handles is
    // ignored.
    switch (msg.what) {
      case ApiUrls.REQUEST_CODE_USER_AD_REWARD:
        jsonData = msg.getData().getString("data");
        try {
          jsonObject = new JSONObject(jsonData);
          // On success the dialog shows a fixed 100 formatted into msg_add_cherry. Otherwise the
          // server's own message text is shown in a toast.
          if (jsonObject.getString("rsCode").equals("0")) {
            ElanMessageDialog dialog = new ElanMessageDialog(ShopActivity.this);
            dialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);
            dialog.setMessage(String.format(getString(R.string.msg_add_cherry), "100"));
            dialog.show();
          } else {
            Toast.makeText(ShopActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;

      case ApiUrls.REQUEST_CODE_DATING_SHOP:
        jsonData = msg.getData().getString("data");

        try {
          jsonObject = new JSONObject(jsonData);
          // A successful reply shows the card with a half-second zoom-in and fills both
          // currentUser and the views; any other code hides the card.
          if (jsonObject.getString("rsCode").equals("0")) {
            //Dating Visible.
            datingCard.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn).duration(500).repeat(0).playOn(datingCard);

            String userId = jsonObject.getString("fuidx");
            String nickname = jsonObject.getString("nickname");
            String age = jsonObject.getString("age");
            String gender = jsonObject.getString("sex");
            String description = jsonObject.getString("info");
            String profileUrl = jsonObject.getString("photo");

            currentUser = new Member();
            currentUser.setUid(userId);
            currentUser.setNickname(nickname);
            currentUser.setAge(age);
            currentUser.setGender(gender);
            currentUser.setDescription(description);
            currentUser.setProfileUrl(profileUrl);

            // Picasso loads the photo asynchronously, fits it to the view and crops it with
            // CircleTransform, showing the placeholder until the image arrives.
            Picasso.get()
                .load(Uri.parse(profileUrl))
                .fit()
                .placeholder(R.drawable.noimg_chat_01)
                .transform(new CircleTransform())
                .into(profileImage);

            nicknameText.setText(nickname);

            // This local variable shadows the field of the same name, which is why the field is
            // written below as this.genderText. Only "M" picks the male label. For gender "M" and
            // age "25" the text becomes "(" + male label + ",25)".
            String genderText = getString(R.string.gender_female);
            if (gender.equals("M")) genderText = getString(R.string.gender_male);

            genderText = String.format("(%s,%s)", genderText, age);
            this.genderText.setText(genderText);
            descText.setText(description);
          } else {
            datingCard.setVisibility(View.GONE);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;

      // 7001 is the request code given to the server call at the end of onActivityResult, so this
      // branch handles the confirmation of a purchase.
      case 7001:
        jsonData = msg.getData().getString("data");

        try {
          jsonObject = new JSONObject(jsonData);
          if (jsonObject.getString("rsCode").equals("0")) {
            String cherry = jsonObject.getString("cherry");
            String totalCherry = jsonObject.getString("total_cherry");

            // Stores the server's new total, then tells the user how many points this purchase
            // added.
            app.writePoint(totalCherry);

            ElanMessageDialog dialog = new ElanMessageDialog(ShopActivity.this);
            dialog.setDialogType(1);
            dialog.setMessage(String.format(getString(R.string.msg_purchase_cherry), cherry));
            dialog.show();

          } else {
            Toast.makeText(ShopActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;
    }
  }

  private void loadRewardAd() {
    // Loads the next ad into the shared rewarded instance; the checking runnable shows the card
    // once the ad is loaded.
    String adKey = getString(R.string.admob_key_reward);
    rewardedAd.loadAd(adKey, new AdRequest.Builder().build());
  }

  public void billingBuyItem(int billingCode,String productId, String itemType) {
    if (billingService != null) {
      try {
        // Kept in the field so that onActivityResult can compare it with the payload Play returns
        // with the purchase.
        developerPayload = PurchaseUtil.getDeveloperPayload(appToken);

        // 3 is the billing API version, the same one used in consumePurchase. The returned bundle
        // carries the PendingIntent under "BUY_INTENT".
        Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, itemType, developerPayload);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Starts the Play purchase flow with no extra flags. Its result comes back to
        // onActivityResult with billingCode as the request code.
        startIntentSenderForResult(pendingIntent.getIntentSender(), billingCode, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());

      } catch (Exception ex) {
        // Any failure here, such as a bundle without a PendingIntent, is logged and no purchase
        // screen opens.
        ex.printStackTrace();
      }
    }
  }

  protected void requestProfile() {
    try {
      // The token is appended as the last path segment of the dating-profile URL.
      String requestUrl = String.format("%s%s/%s", ApiUrls.getHost(ShopActivity.this), getString(R.string.dating_pay_url), appToken);

      httpClient.sendGetRequest(requestUrl, "", ApiUrls.REQUEST_CODE_DATING_SHOP);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  protected void sendRewardToServer(RewardItem rewardItem) {
    try {
      String requestUrl = String.format("%s%s", ApiUrls.getHost(ShopActivity.this), getString(R.string.userAdReward));

      // The request body holds the token, a payload built from it, and the reward type and amount
      // reported by the ad SDK.
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("token", appToken);
      jsonObject.put("payload", PurchaseUtil.getDeveloperPayload(appToken));
      jsonObject.put("AD_TYPE", rewardItem.getType());
      jsonObject.put("AD_AMOUNT", rewardItem.getAmount());

      httpClient.sendRequest(requestUrl, jsonObject.toString(), ApiUrls.REQUEST_CODE_USER_AD_REWARD);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == BILLING_INAPP_REQUEST) {
      try {
        // A response code of 0 means the purchase went through, and any other code ends here. A
        // null data Intent throws, and the exception is caught below, so nothing is sent.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (responseCode == 0) {
          JSONObject purchaseObject = new JSONObject(purchaseData);

          String orderId = purchaseObject.getString("orderId");
          String productId = purchaseObject.getString("productId");
          String purchaseTime = purchaseObject.getString("purchaseTime");
          String purchaseState = purchaseObject.getString("purchaseState");
          String responseDevPayload = purchaseObject.getString("developerPayload");
          String purchaseToken = purchaseObject.getString("purchaseToken");
          String autoRenewing = "";

          // autoRenewing is read only when the field is present and not null; otherwise it stays
          // an empty string.
          if (!purchaseObject.isNull("autoRenewing")) {
            autoRenewing = purchaseObject.getString("autoRenewing");
          }

          // purchaseState "0" marks a completed purchase, which is consumed right away so the same
          // product can be bought again.
          if (purchaseState.equals("0")) {
            //Consume 에 등록해야한다.
            billingService.consumePurchase(3, getPackageName(), purchaseToken);
          }

          // The payload is compared with the one stored in billingBuyItem; if they differ, nothing
          // is sent to the server.
          if (developerPayload.equals(responseDevPayload)) {
            //Server 로 전송한다.
            String requestUrl = String.format("%s%s", ApiUrls.getHost(this), getString(R.string.billing_inapp));

            // Sends every purchase field, plus the raw purchase JSON and its signature exactly as
            // received from Play.
            String requestJson = JsonRequests.payInAppBilling(
                appToken,
                orderId,
                productId,
                purchaseTime,
                purchaseState,
                responseDevPayload,
                purchaseToken,
                autoRenewing,
                dataSignature,
                purchaseData
            );
            httpClient.sendRequest(requestUrl, requestJson, 7001);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onClick(View baseView) {
    switch (baseView.getId()) {
      case R.id.btnBack:
        finish();
        break;

      case R.id.imgProfile:
        // Returns early until the dating reply has filled currentUser.
        if (currentUser == null) return;

        Intent profileIntent = new Intent(ShopActivity.this, ProfileActivity.class);
        profileIntent.putExtra(ProfileActivity.KEY_UID, currentUser.getUid());
        startActivity(profileIntent);
        break;

      case R.id.btnMemo:
        if (currentUser == null) return;

        // The dialog is created once and reused, and the nickname and uid are reset on each tap so
        // they follow the latest profile.
        if (memoDialog == null) {
          memoDialog = new MemoDialog(ShopActivity.this);
        }
        memoDialog.setNickname(currentUser.getNickname());
        memoDialog.setUid(currentUser.getUid());

        // Skips show when the dialog is already open.
        if (!memoDialog.isShowing()) {
          memoDialog.show();
        }
        break;

      case R.id.btnChat:
        if (currentUser == null) return;

        // Same create-once-and-reuse pattern as the memo dialog.
        if (chatDialog == null) {
          chatDialog = new ChatRequestDialog(ShopActivity.this);
        }
        chatDialog.setNickname(currentUser.getNickname());
        chatDialog.setUid(currentUser.getUid());

        if (!chatDialog.isShowing()) {
          chatDialog.show();
        }
        break;

      case R.id.cardFreePoint:
        // The card's visibility can lag the ad state by up to a second, so the load is checked
        // again before showing.
        if (rewardedAd.isLoaded()) {
          rewardedAd.show();
        }
        break;

      // Each tile buys a fixed product. Every tile is a one-time "inapp" item except the 10000
      // tile, which is a "subs" subscription.
      case R.id.layoutItem3000:
        billingBuyItem(BILLING_INAPP_REQUEST, "cherry_3000_inapp", "inapp");
        break;

      case R.id.layoutItem5000:
        billingBuyItem(BILLING_INAPP_REQUEST, "cherry_5000_inapp", "inapp");
        break;

      case R.id.layoutItem10000:
        billingBuyItem(BILLING_INAPP_REQUEST, "cherry_10000_sub", "subs");
        break;

      case R.id.layoutItem30000:
        billingBuyItem(BILLING_INAPP_REQUEST, "cherry_30000_inapp", "inapp");
        break;

      case R.id.layoutItem50000:
        billingBuyItem(BILLING_INAPP_REQUEST, "cherry_50000_inapp", "inapp");
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shop);

    app = ElanApplication.getInstance();
    appToken = app.getAppToken();

    httpClient = new HttpClient(ShopActivity.this);
    httpClient.setOnHttpCallback(this);

    analytics = FirebaseAnalytics.getInstance(this);
    analytics.setCurrentScreen(this, "상점", null);

    backButton = (ImageButton) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);

    datingCard = (CardView) findViewById(R.id.datingCardView);
    profileImage = (ImageView) findViewById(R.id.imgProfile);
    profileImage.setOnClickListener(this);

    nicknameText = (TextView) findViewById(R.id.txtNickname);
    genderText = (TextView) findViewById(R.id.txtGender);
    descText = (TextView) findViewById(R.id.txtDesc1);

    memoButton = (ImageButton) findViewById(R.id.btnMemo);
    memoButton.setOnClickListener(this);

    chatButton = (ImageButton) findViewById(R.id.btnChat);
    chatButton.setOnClickListener(this);

    freePointCard = (CardView) findViewById(R.id.cardFreePoint);
    freePointCard.setOnClickListener(this);
    // Hidden until the checking runnable finds a loaded ad.
    freePointCard.setVisibility(View.GONE);

    //In-App Billing 을 위해서 required.
    item3000Layout = (LinearLayout) findViewById(R.id.layoutItem3000);
    item3000Layout.setOnClickListener(this);

    item5000Layout = (LinearLayout) findViewById(R.id.layoutItem5000);
    item5000Layout.setOnClickListener(this);

    item10000Layout = (LinearLayout) findViewById(R.id.layoutItem10000);
    item10000Layout.setOnClickListener(this);

    item30000Layout = (LinearLayout) findViewById(R.id.layoutItem30000);
    item30000Layout.setOnClickListener(this);

    item50000Layout = (LinearLayout) findViewById(R.id.layoutItem50000);
    item50000Layout.setOnClickListener(this);

    //Google In-App Billing
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Limits the bind intent to the Play Store package; billingConnection sets billingService once
    // the service connects.
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

    // The listener is this activity, so ad events arrive in the AdMob callbacks at the end of the
    // class.
    rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
    rewardedAd.setRewardedVideoAdListener(this);

    messageDialog = new ElanMessageDialog(ShopActivity.this);
    messageDialog.setDialogType(ElanMessageDialog.ELAN_DIALOG_TYPE_OK);

    //체크하는 로직을 매번 호출한다.
    loadRewardAd();
    // Starts the once-a-second check immediately.
    handler.post(checkRewardRunnable);

    //프로필 요청
    requestProfile();
  }

  @Override
  protected void onDestroy() {
    // Stops the check, which would otherwise keep reposting itself, and then releases the ad.
    handler.removeCallbacks(checkRewardRunnable);
    rewardedAd.destroy(ShopActivity.this);
    super.onDestroy();
  }

  @Override
  public void onJsonResult_HTTP(String jsonStr, int resCode) {
    // The request code becomes msg.what, and the JSON goes under the "data" key that
    // handleResponse reads.
    Message message = handler.obtainMessage();
    message.what = resCode;

    Bundle bundle = new Bundle();
    bundle.putString("data", jsonStr);
    message.setData(bundle);

    handler.sendMessage(message);
  }

  @Override
  protected void onPause() {
    // The ad instance is paused and resumed together with the activity.
    rewardedAd.pause(ShopActivity.this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    rewardedAd.resume(ShopActivity.this);
    super.onResume();
  }

  //----------------------------------------------------------------- AdMob Require
  @Override
  public void onRewarded(RewardItem rewardItem) {
    // Reports the earned reward to the server, then requests the next ad so the card can appear
    // again.
    sendRewardToServer(rewardItem);
    loadRewardAd();
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {
  }

  @Override
  public void onRewardedVideoAdClosed() {
    // A closed ad cannot be shown again, so a new one is requested.
    loadRewardAd();
  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {
    // A failed load is retried at once, and the card stays hidden in the meantime.
    loadRewardAd();
  }

  @Override
  public void onRewardedVideoAdLoaded() {
  }

  @Override
  public void onRewardedVideoAdOpened() {
  }

  @Override
  public void onRewardedVideoCompleted() {
  }

  @Override
  public void onRewardedVideoStarted() {
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Each tile gets a one-second swing, started 250 ms after the previous tile: at 500, 750,
    // 1000, 1250 and 1500 ms. This runs in onStart, so the animation plays again each time the
    // screen returns to the foreground.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        YoYo.with(Techniques.Swing)
            .duration(1000)
            .repeat(0)
            .playOn(item3000Layout);
      }
    }, 500);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        YoYo.with(Techniques.Swing)
            .duration(1000)
            .repeat(0)
            .playOn(item5000Layout);
      }
    }, 750);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        YoYo.with(Techniques.Swing)
            .duration(1000)
            .repeat(0)
            .playOn(item10000Layout);
      }
    }, 1000);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        YoYo.with(Techniques.Swing)
            .duration(1000)
            .repeat(0)
            .playOn(item30000Layout);
      }
    }, 1250);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        YoYo.with(Techniques.Swing)
            .duration(1000)
            .repeat(0)
            .playOn(item50000Layout);
      }
    }, 1500);
  }
}
