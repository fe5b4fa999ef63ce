/*
 * Builds the app's server URLs and holds integer request codes that identify each kind of server
 * request. Every URL method gets a host through getHost, which reads it from string resources on
 * first use and caches it in a static field. The URL method then appends one path string resource
 * to that host. The request codes are plain constants and are grouped into numeric ranges by
 * feature.
 */
package net.melnetor.elan;

import android.content.Context;

public class ApiUrls {

	/**
	 * Process-wide cache of the resolved host. An empty value means it has not been resolved yet,
	 * and it is shared by every URL method.
	 */
	public static String webHost = "";

	// Host is resolved once from resources and cached
	public static String getHost(Context context){
		// A non-empty cached host is returned without reading resources, so the context is only
		// consulted on the first successful resolution.
		if ( webHost.length() > 0 ) return webHost;

		// APP_REAL equal to 1 picks the real server URL, and any other value, such as 0, picks the
		// test URL. Once cached, a later change to APP_REAL does not switch hosts.
		int tappReal = ElanApplication.getInstance().APP_REAL;
		webHost = context.getResources().getString( (tappReal==1)? R.string.web_real_url :  R.string.web_test_url);

		return webHost;
	}

	/**
	 * Appends the path resource directly to the host with no separator, so any slash must already
	 * be in one of the two strings. The five methods below use the same two steps.
	 */
	public static	String userUrl(Context context) {
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.user_url );
	}

	public static	String photoSubAUrl(Context context) {
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.photoSub_url );
	}

	public static	String deletePhoto(Context context) {
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.photoSud_del );
	}

	public static	String profileModifyUrl(Context context) {
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.userModify_url );
	}

	public	static String photoModifyUrl(Context context){
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.photoModify_url );
	}

	public	static String joinUrl(Context context){
		webHost = getHost(context);
		return webHost + context.getResources().getString( R.string.userInfo_url );
	}


	/**
	 * Zero means no request. The other codes fall in feature ranges: 1000s user, 2000s dating,
	 * 3000s estimates, 4000s member lists, 5000s memos, alarms and blocks, 6000s chat.
	 */
	public static final int REQUEST_CODE_NONE = 0;				//요청 없음

	public static final int REQUEST_CODE_VERSION = 1;			//버전 업데이트 요청
	public static final int REQUEST_CODE_USER_LOGIN = 1000;		//유저 로그인 데이터
	public static final int REQUEST_CODE_CHECK_LOGIN = 1001;	//계정 확인
	public static final int REQUEST_CODE_JOIN = 1002;	//가입 신청
	public static final int REQUEST_CODE_USER_INFO = 1003;
	public static final int REQUEST_CODE_USER_POINT = 1004;
	public static final int REQUEST_CODE_USER_CON_AGREE = 1005;
	public static final int REQUEST_CODE_USER_CHANGE_PHOTO = 1006;

	public static final int REQUEST_CODE_USER_SUB_PHOTO_ADD = 1007;
	public static final int REQUEST_CODE_USER_SUB_PHOTO_DEL = 1008;
	public static final int REQUEST_CODE_USER_BLOCK_ADD 	= 1009;
	public static final int REQUEST_CODE_USER_BLOCK_DEL 	= 1010;

	public static final int REQUEST_CODE_USER_ATTEND = 1011;	//출석
	public static final int REQUEST_CODE_USER_MENU_NEW = 1012;	//뉴 메뉴
	public static final int REQUEST_CODE_USER_SETTING_INFO = 1013;	//세팅 데이터 요청
	public static final int REQUEST_CODE_USER_SETTING_SAVE = 1014;	//세팅 저장 요청

	public static final int REQUEST_CODE_USER_ADDR_BLOCK = 1015;	//차단 주소록 요청
	public static final int REQUEST_CODE_USER_FACE_DETECT = 1016;

	public static final int REQUEST_CODE_USER_AD_REWARD = 1017;	//광고 보상

	public static final int REQUEST_CODE_USER_NEW_MEMBER=1101;
	public static final int REQUEST_CODE_USER_RANKDAY=1101;
	public static final int REQUEST_CODE_USER_RANKWEEK=1102;

	public static final int REQUEST_CODE_USER_ACTION=1102;

	/**
	 * Codes from here on move to new thousands ranges by feature area, keeping each area's codes
	 * together.
	 */
	public static final int REQUEST_CODE_DATING_TODAY = 2001;	//오늘
	public static final int REQUEST_CODE_DATING_SHOP  = 2002;

	public static final int REQUEST_CODE_ESTIMATE_USER = 3001;	//내 평가
	public static final int REQUEST_CODE_ESTIMATE_LIST = 3002;	//피 평가

	public static final int REQUEST_CODE_AREA_USER = 4001;		//지역회원
	public static final int REQUEST_CODE_NEAR_USER = 4002;		//근접회원
	public static final int REQUEST_CODE_NEAR_LIST = 4003;
	public static final int REQUEST_CODE_ONLINE_USER = 4004;	//온라인 회원

	public static final int REQUEST_CODE_MEMO_LIST = 5001;		//메모 리스트
	public static final int REQUEST_CODE_MEMO_SEND = 5002;		//메모 보냄
	public static final int REQUEST_CODE_MEMO_DEL  = 5003;		//메모 삭제

	public static final int REQUEST_CODE_ALARM_LIST = 5101;		//알람 리스트
	public static final int REQUEST_CODE_ALARM_DEL  = 5102;		//알람 삭제

	public static final int REQUEST_CODE_BLOCK_LIST = 5201;		//차단 리스트

	public static final int REQUEST_CODE_CHAT_LIST = 6001;		//대화 리스트
	public static final int REQUEST_CODE_CHAT_WANT = 6002;		//대화 신청
	public static final int REQUEST_CODE_CHAT_OUT  = 6003;		//대화 탈퇴
	public static final int REQUEST_CODE_CHAT_RESPONSE = 6004;				//대화 응답
	public static final int REQUEST_CODE_CHAT_MSG_LIST = 6005;	//일대일 대화 메시지 가져옴
	public static final int REQUEST_CODE_CHAT_SEND = 6006;		//일대일 대화 메시지 보냄

	/**
	 * In-app billing has its own 7000 range.
	 */
	public static final int REQUEST_CODE_INAPP_BILLING = 7001;	//인앱 결제
}
