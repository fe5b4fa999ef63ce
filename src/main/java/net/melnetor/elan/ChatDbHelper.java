/*
 * Stores chat messages in one SQLite table through Android's SQLiteOpenHelper, with each
 * ChatMessage field held in its own column. onCreate builds the table, and onUpgrade drops and
 * rebuilds it, so a version change discards every stored message. Each write method opens the
 * writable database, runs one statement inside a transaction, and closes the database in finally.
 * Errors are printed rather than thrown, so callers only see a default return value such as -1, 0
 * or an empty list. Every method that touches rows is synchronized on the helper, so calls through
 * one instance run one at a time.
 */
package net.melnetor.elan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the table name and all column names; callers building where clauses or raw SQL for delete,
 * update, execSQL or selectComments should use these constants.
 */
public class ChatDbHelper extends SQLiteOpenHelper {

    // DB 버전
    private static final int DATABASE_VERSION = 1;
    // 테이블 이름
    public static final String TABLE_NAME = "table_chat";
    // 컬럼명
    public static final String KEY_IDX = "idx";
    /**
     * Declaration order here matches the CREATE TABLE order in onCreate, and selectComments reads
     * columns by that position (idx 0, roomidx 1, through time 17). Adding or reordering a column
     * therefore shifts every index there.
     */
    public static final String KEY_ROOMIDX = "roomidx";
    public static final String KEY_MSGIDX = "msgidx";
    public static final String KEY_ALIGNTYPE = "alignType";
    public static final String KEY_FROM_NICK = "fromnick";
    public static final String KEY_FROM_UID = "fromuid";
    public static final String KEY_FROM_PROFILE = "fromprofile";
    public static final String KEY_FROM_AGE = "fromage";
    public static final String KEY_TO_UID = "touid";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_CONTENT = "content";
    /**
     * Read and send flags, like date and time below, are stored as TEXT, so comparisons and ORDER
     * BY on them follow string order, not numeric order.
     */
    public static final String KEY_READ = "read";
    public static final String KEY_SEND = "send";
    public static final String KEY_WEB_TITLE = "webTitle";
    public static final String KEY_WEB_IMAGE = "webImage";
    public static final String KEY_WEB_DESC = "webDesc";
    public static final String KEY_DATE = "date";
    public static final String KEY_TIME = "time";

    /**
     * Opens or creates the database file named "elan" at DATABASE_VERSION, using the default
     * cursor factory.
     */
    public ChatDbHelper(Context context) {

        super(context, "elan", null, DATABASE_VERSION);
    }

    /**
     * Lets a caller choose the file name, cursor factory, version and error handler; a version
     * above the stored one triggers onUpgrade.
     */
    public ChatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {

        super(context, name, factory, version, errorHandler);
    }

    // 테이블 생성1 : 데이터베이스가 처음 생성될 때 호출 되는 메소드
    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets onUpgrade call this method again even if its drop did not run. idx is
        // the autoincrement key that updateComment matches and selectComments reads back as the
        // row id.
        try {
            // 테이블정의
            String CREATE_TABLE_LIST = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + KEY_IDX + " integer primary key autoincrement not null, "
                    + KEY_ROOMIDX + " integer, "
                    + KEY_MSGIDX + " integer, "
                    + KEY_ALIGNTYPE + " integer, "
                    + KEY_FROM_NICK + " TEXT, "
                    + KEY_FROM_UID + " TEXT, "
                    + KEY_FROM_PROFILE + " TEXT, "
                    + KEY_FROM_AGE + " TEXT, "
                    + KEY_TO_UID + " TEXT, "
                    + KEY_CONTENT_TYPE + " TEXT, "
                    + KEY_CONTENT + " TEXT, "
                    + KEY_READ + " TEXT, "
                    + KEY_SEND + " TEXT, "
                    + KEY_WEB_TITLE + " TEXT, "
                    + KEY_WEB_IMAGE + " TEXT, "
                    + KEY_WEB_DESC + " TEXT, "
                    + KEY_DATE + " TEXT, "
                    + KEY_TIME + " TEXT "
                    + ")";
            // 테이블 생성
            db.execSQL(CREATE_TABLE_LIST);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 테이블 생성2 : 데이터베이스 베이전(버전변경) 될 때 호출 되는 메소드
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 모든 데이터를 삭제하고 테이블을 제거
        try {
            // The table name is quoted inside the DROP statement; all rows are lost, and onCreate
            // then rebuilds an empty table.
            db.execSQL(String.format("DROP TABLE IF EXISTS '%s';", TABLE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 테이블 다시 생성
        onCreate(db);
    }

    // delete
    public synchronized void delete(String whereClause, String[] whereArgs) {

        // whereClause and whereArgs go straight to SQLiteDatabase.delete, where a null whereClause
        // removes every row; the number of deleted rows is not returned.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(TABLE_NAME, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // rolls the change back; the database is then closed on every call.
            db.endTransaction();
            db.close();
        }
    }

    // update
    public synchronized void update(ContentValues values, String whereClause, String[] whereArgs) {

        // Same pattern as delete: a null whereClause updates every row, and the affected count is
        // dropped, so use updateComment when the count matters.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.update(TABLE_NAME, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // sql execute
    public synchronized void execSQL(String sql) {

        // Runs one caller-built statement with no bind arguments; any Exception, not only
        // SQLException, is caught and rolls the transaction back.
        SQLiteDatabase db = getWritableDatabase();
        try {
            // SQL 문 실행
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // 데이터베이스에 저장 된 전체 로우 개수 카운트
    public synchronized int getAllCounts() {

        // Counts by fetching every row with SELECT * and asking the cursor for its row count; on
        // an SQLException it returns 0.
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.beginTransaction();
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            // 커서를 닫기 전에 개수를 읽음
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    // insert
    public synchronized long insertComment(ChatMessage comment) {
        // Starts at -1, the same value SQLiteDatabase.insert returns on failure, so -1 always
        // means nothing was stored.
        long row = -1;
        SQLiteDatabase db = getWritableDatabase();
        try {
            // 테이블에 INSERT
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // idx is not put, so SQLite assigns the next autoincrement value, and insert returns
            // that new row id.
            values.put(KEY_MSGIDX, comment.getMsgIdx());
            values.put(KEY_ROOMIDX, comment.getRoomIdx());
            values.put(KEY_ALIGNTYPE, comment.getAlignType());
            values.put(KEY_FROM_NICK, comment.getFromNick());
            values.put(KEY_FROM_UID, comment.getFromUid());
            values.put(KEY_FROM_PROFILE, comment.getFromProfile());
            values.put(KEY_FROM_AGE, comment.getFromAge());
            values.put(KEY_TO_UID, comment.getToUid());
            values.put(KEY_CONTENT_TYPE, comment.getContentType());
            values.put(KEY_CONTENT, comment.getContent());
            values.put(KEY_READ, comment.getReadFlag());
            values.put(KEY_SEND, comment.getSendFlag());
            values.put(KEY_WEB_TITLE, comment.getWebTitle());
            values.put(KEY_WEB_IMAGE, comment.getWebImageUrl());
            values.put(KEY_WEB_DESC, comment.getWebDescription());
            values.put(KEY_DATE, comment.getDateLine());
            values.put(KEY_TIME, comment.getTimeLine());
            row = db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return row;
    }

    // update
    public synchronized int updateComment(ChatMessage comment) {

        // Returns the number of rows changed: 1 when the target row exists, 0 when it does not or
        // when an error occurred.
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        try {
            // 방 번호와 로우 번호로 메시지 업데이트
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_MSGIDX, comment.getMsgIdx());
            values.put(KEY_ALIGNTYPE, comment.getAlignType());
            values.put(KEY_FROM_NICK, comment.getFromNick());
            values.put(KEY_FROM_UID, comment.getFromUid());
            values.put(KEY_FROM_PROFILE, comment.getFromProfile());
            values.put(KEY_FROM_AGE, comment.getFromAge());
            values.put(KEY_TO_UID, comment.getToUid());
            values.put(KEY_CONTENT_TYPE, comment.getContentType());
            values.put(KEY_CONTENT, comment.getContent());
            values.put(KEY_READ, comment.getReadFlag());
            values.put(KEY_SEND, comment.getSendFlag());
            values.put(KEY_WEB_TITLE, comment.getWebTitle());
            values.put(KEY_WEB_IMAGE, comment.getWebImageUrl());
            values.put(KEY_WEB_DESC, comment.getWebDescription());
            values.put(KEY_DATE, comment.getDateLine());
            values.put(KEY_TIME, comment.getTimeLine());
            // roomidx is left out of values and used only to find the row. For example, roomIdx 3
            // and dbIdx 42 give whereArgs {"3", "42"}, so only row 42 in room 3 changes.
            result = db.update(TABLE_NAME, values, KEY_ROOMIDX + "=? AND " + KEY_IDX + "=? ", new String[]{String.valueOf(comment.getRoomIdx()), String.valueOf(comment.getDbIdx())});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return result;
    }

    // select
    public synchronized ArrayList<ChatMessage> selectComments(String sql) {

        // sql is executed exactly as given, with no bind arguments; the result is never null, and
        // it is empty when nothing matches or an SQLException occurs.
        ArrayList<ChatMessage> commentList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return commentList;
            }
            // 반복문을 전체 로우에 대해 실행
            if (cursor.moveToFirst()) {
                do {
                    // 현재 로우의 컬럼 값 읽기
                    int idx = cursor.getInt(0);
                    int roomidx = cursor.getInt(1);
                    int msgidx = cursor.getInt(2);
                    int alignType = cursor.getInt(3);
                    String fromnick = cursor.getString(4);
                    String fromuid = cursor.getString(5);
                    String fromprofile = cursor.getString(6);
                    String fromage = cursor.getString(7);
                    String touid = cursor.getString(8);
                    String contentType = cursor.getString(9);
                    String content = cursor.getString(10);
                    String read = cursor.getString(11);
                    String send = cursor.getString(12);
                    String webTitle = cursor.getString(13);
                    String webImageUrl = cursor.getString(14);
                    String webDesc = cursor.getString(15);
                    String date = cursor.getString(16);
                    String time = cursor.getString(17);
                    // ChatMessage 객체 생성
                    ChatMessage item = new ChatMessage();
                    // setter 메소드로 값 설정
                    item.setDbIdx(idx);
                    item.setRoomIdx(roomidx);
                    item.setMsgIdx(msgidx);
                    item.setAlignType(alignType);
                    item.setFromNick(fromnick);
                    item.setFromUid(fromuid);
                    item.setFromProfile(fromprofile);
                    item.setFromAge(fromage);
                    item.setToUid(touid);
                    item.setContentType(contentType);
                    item.setContent(content);
                    item.setReadFlag(read);
                    item.setSendFlag(send);
                    item.setWebTitle(webTitle);
                    item.setWebImageUrl(webImageUrl);
                    item.setWebDescription(webDesc);
                    item.setDateLine(date);
                    item.setTimeLine(time);
                    // 생성 된 ChatMessage 객체를 commentList 객체 추가
                    commentList.add(item);
                    // 모든 로우에 대해 반복작업
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Only the cursor is closed here; the database opened above is left open, unlike the
            // write methods.
            if (cursor != null) cursor.close();
        }
        return commentList;
    }
}
