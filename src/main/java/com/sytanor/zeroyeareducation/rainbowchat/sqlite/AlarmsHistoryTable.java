/*
 * Keeps alarm message rows for each account in the SQLite table alarms_history and maps them to
 * AlarmMessageDto objects. An insert writes the user id, the peer or group id as key1, the message
 * type and the DTO fields, with the extra object stored as JSON. Updates and deletes find rows by
 * user id, message type and key1. findHistory reads rows back in ascending date order, optionally
 * filtered on the always-top flag, which is stored as "1" or NULL. Every SQL condition is built as
 * a string with single quotes doubled by escape.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.epc.common.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is used to save alarm message history on user's device.
 */
public class AlarmsHistoryTable extends TableRoot {
    private static final String TAG = AlarmsHistoryTable.class.getSimpleName();

    public static final String TABLE_NAME = "alarms_history";

    /**
     * SQLite expression for the current local time, the same as the default of _update_time in
     * DB_CREATE.
     */
    public static final String DEFAULT_UPDATE_TIME_FUNCTION = "(datetime('now', 'localtime'))";

    /** 字段一：用户自己的id */
    private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
    /** 字段二：对方（friend或groupsChat）的id */
    public static final String COLUMN_KEY_KEY1 = "key1";
    /**
     * Every insert here writes key2 and key3 as NULL, and update conditions leave them out when
     * they are null.
     */
    public static final String COLUMN_KEY_KEY2 = "key2";
    public static final String COLUMN_KEY_KEY3 = "key3";
    /** 字段三：消息类型 */
    public static final String COLUMN_KEY_MESSAGE$TYPE = "message_type";

    /** 字段四：标题 */
    public static final String COLUMN_KEY_TITLE = "title";
    /** 字段五：消息内容 */
    public static final String COLUMN_MSG$CONTENT = "msg_content";
    /** 字段六：接收消息时间 */
    public static final String COLUMN_DATE = "date";

    /** 字段七：flag_num，一般用于存放离线消息的数量 */
    public static final String COLUMN_FLAG$NUM = "flag_num";

    /** 字段八：消息对应的实现类对象的json格式 */
    public static final String COLUMN_EXTRA$OBJ$JSON = "extra_obj_json";

    /**
     * Holds "1" for pinned rows and NULL otherwise, and findHistory filters on NULL and reads only
     * "1" as true. Inserts leave it NULL, so a new row starts unpinned.
     */
    public static final String COLUMN_IS$ALWAYS$TOP = "is_always_top";

    /** 此字段将自动维护它的值 */
    private static final String COLUMN_KEY_ID = "_id";
    /** 此字段将自动维护它的值 */
    private static final String COLUMN_KEY_UPDATE$TIME = "_update_time";

    /**
     * date is an INTEGER holding the long from AlarmMessageDto.getDate. message_type is TEXT, so
     * type codes are stored and compared as strings.
     */
    public static final String DB_CREATE = "CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,key1 TEXT  ,key2 TEXT,key3 TEXT,message_type TEXT,title TEXT,msg_content TEXT,date INTEGER,flag_num TEXT,extra_obj_json TEXT,is_always_top TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))";


    /**
     * One shared instance is created by the first getInstance call with that call's context, and
     * contexts passed later are ignored.
     */
    private static AlarmsHistoryTable instance = null;

    private AlarmsHistoryTable(Context context) {
        super(context);
    }

    public static AlarmsHistoryTable getInstance(Context context) {
        if(instance == null)
            instance = new AlarmsHistoryTable(context);
        return instance;
    }

    /** Doubles single quotes so a value can be embedded in a quoted SQL literal. */
    private static String escape(String value) {
        // For example, O'Neil becomes O''Neil, so the quote does not end the SQL literal. A null
        // value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    private Cursor queryHistoryImpl(String userId, String anotherConditions) {

        // The extra conditions are joined with "and" after the user test and can carry a trailing
        // order by clause. For example, user 7 with IncludeAll gives _acount_uid='7' and  1=1
        // order by date asc.
        String finalAnotherConditions = anotherConditions == null?"":(" and " + anotherConditions);
        String sql = COLUMN_KEY_ACOUNT$UID + "='" + escape(userId) +"'" + finalAnotherConditions;
        // The column order here sets the indexes findHistory reads: 0 type, 1 title, 2 content, 3
        // date, 4 flag, 5 JSON and 6 always-top.
        return query(new String[] {
                COLUMN_KEY_MESSAGE$TYPE,
                COLUMN_KEY_TITLE,
                COLUMN_MSG$CONTENT,
                COLUMN_DATE,
                COLUMN_FLAG$NUM,
                COLUMN_EXTRA$OBJ$JSON,
                COLUMN_IS$ALWAYS$TOP},
                sql);
    }

    /**
     * Selects pinned rows, unpinned rows or both.
     */
    public enum FindHistotyType{
        OnlyAlwaysTopRecords,OnlyNotAlwaysTopRecords,IncludeAll
    }

    public ArrayList<AlarmMessageDto> findHistory(String userId, FindHistotyType findHistotyType) {
        ArrayList<AlarmMessageDto> ret = new ArrayList<>();
        // The starting value is the same as the IncludeAll case.
        String anotherConditions = " 1=1 order by "+COLUMN_DATE+" asc";
        switch (findHistotyType){
            // "is not null" picks pinned rows because unpinned rows store NULL.
            case OnlyAlwaysTopRecords: anotherConditions = " "+COLUMN_IS$ALWAYS$TOP+" is not null order by "+COLUMN_DATE+" asc";
                break;
            case OnlyNotAlwaysTopRecords: anotherConditions = " "+COLUMN_IS$ALWAYS$TOP+" is null order by "+COLUMN_DATE+" asc";
                break;
            case IncludeAll: anotherConditions = " 1=1 order by "+COLUMN_DATE+" asc";
                break;
        }
        Cursor c = queryHistoryImpl(userId, anotherConditions);

        // With no rows, the cursor is already past the end, so the loop is skipped and the list
        // comes back empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // A row that fails to convert is logged and left out, and the loop still moves on to
            // the next row.
            try {
                AlarmMessageDto dto = new AlarmMessageDto();
                dto.setMessageType(CommonUtils.getIntValue(c.getString(0), 0));
                dto.setTitle(c.getString(1));
                dto.setMsgContent(c.getString(2));
                dto.setDate(c.getLong(3));
                dto.setFlagNum(c.getString(4));
                String content = c.getString(5);
                // The JSON is rebuilt into the extra object through the setter that matches the
                // message type. For any other type the extra stays unset and a warning is logged.
                if(content != null) {
                    if(dto.getMessageType() == AlarmsProvider.TYPE_FRIEND_CHAT)
                        dto.setExtraObj_for_reviceMessage(content);
                    else if(dto.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT)
                        dto.setExtraObj_for_tempChatMessage(content);
                    else if(dto.getMessageType() == AlarmsProvider.TYPE_GROUP_CHAT)
                        dto.setExtraObj_for_groupChatMessage(content);
                    else
                        Log.w(TAG, "【重要】未知的AlarmMessageDto的messageType=" + dto.getMessageType() + "(从本地DB中取出的)，请处理之！");
                }
                String constString =  c.getString(6);
                // Only the text "1" counts as pinned.
                dto.setAlwaysTop(("1".equals(constString))?true:false);
                ret.add(dto);
                Log.i(TAG,dto.toString());
            } catch (Exception eee) {
                Log.e(TAG, eee.getMessage(), eee);
            }
            c.moveToNext();
        }
        c.close();

        return ret;
    }

    public long insertAlarmHistoryForGroupChat(String userId, String groupId, AlarmMessageDto dto) {
        // Group and friend rows are written by the same code as temp-chat rows, and only the
        // message type inside dto tells them apart.
        return insertAlarmHistoryForTempChat(userId, groupId, dto);
    }

    public long insertAlarmHistoryForFriendChat(String userId, String friendUserId, AlarmMessageDto dto) {
        return insertAlarmHistoryForTempChat(userId, friendUserId, dto);
    }

    public long insertAlarmHistoryForTempChat(String userId, String tmpUid, AlarmMessageDto dto) {
        // Returns -1 without touching the table when dto is null, and otherwise returns what
        // TableRoot.insert returns.
        long ret = -1;
        if(dto != null)
            ret = insertHistory(userId, tmpUid, null, null
                    , String.valueOf(dto.getMessageType())
                    , dto.getTitle()
                    , dto.getMsgContent()
                    , dto.getDate()
                    , dto.getFlagNum()
                    , ToolKits.toJSON(dto.getExtraObj()));
        return ret;
    }

    private long insertHistory(String userId, String key1, String key2, String key3, String messageType, String title, String msgContent, long date, String flagNum, String extraObj_json) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY_ACOUNT$UID, userId);
        cv.put(COLUMN_KEY_KEY1, key1);
        cv.put(COLUMN_KEY_KEY2, key2);
        cv.put(COLUMN_KEY_KEY3, key3);
        cv.put(COLUMN_KEY_MESSAGE$TYPE, messageType);
        cv.put(COLUMN_KEY_TITLE, title);
        cv.put(COLUMN_MSG$CONTENT, msgContent);
        cv.put(COLUMN_DATE, date);
        cv.put(COLUMN_FLAG$NUM, flagNum);
        cv.put(COLUMN_EXTRA$OBJ$JSON, extraObj_json);
        // is_always_top and _update_time are not put here, so the first stays NULL and the second
        // takes its column default.
        return super.insert(TABLE_NAME, null, cv);
    }

    public long updateAlarmHistoryForGroupChat(String userId, String groupId, AlarmMessageDto dto) {
        return updateAlarmHistoryForTempChat(userId, groupId, dto);
    }

    public long updateAlarmHistoryForFriendChat(String userId, String friendUserId, AlarmMessageDto dto) {
        return updateAlarmHistoryForTempChat(userId, friendUserId, dto);
    }

    /**
     * Rewrites the row matched by user, dto's message type and tmpUid as key1, including its
     * pinned flag. Returns -1 when dto is null.
     */
    public long updateAlarmHistoryForTempChat(String userId, String tmpUid, AlarmMessageDto dto) {
        long ret = -1;
        if(dto != null)
            ret = updateHistory(userId
                    , dto.getTitle()
                    , dto.getMsgContent()
                    , dto.getDate()
                    , dto.getFlagNum()
                    , ToolKits.toJSON(dto.getExtraObj())
                    , dto.isAlwaysTop()
                    , String.valueOf(dto.getMessageType()), tmpUid, null, null);
        return ret;
    }

    private long updateHistory(String userId, String title, String msgContent, long date, String flagNum, String extraObjJson, boolean alwaysTop, String messageType, String key1, String key2, String key3) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY_TITLE, title);
        cv.put(COLUMN_MSG$CONTENT, msgContent);
        cv.put(COLUMN_DATE, date);
        cv.put(COLUMN_FLAG$NUM, flagNum);
        cv.put(COLUMN_EXTRA$OBJ$JSON, extraObjJson);
        //非置顶时存NULL而不是"0"
        cv.put(COLUMN_IS$ALWAYS$TOP, alwaysTop?"1":null);
        // The update time is written out in the same yyyy-MM-dd HH:mm:ss local-time form as the
        // column default, because that default only fills it on insert.
        cv.put(COLUMN_KEY_UPDATE$TIME, new SimpleDateFormat(AlarmsHistoryTable.UPDATE_TIME_DATE_PATTERN).format(new Date()));

        String sqlCondition = constructUpdateCondition(userId, messageType, key1, key2, key3);

        return super.update(TABLE_NAME, cv, sqlCondition);
    }

    /**
     * Builds equality tests on user and type, and adds a key test only for each non-null key. With
     * key1 null the condition matches every row of that type for the user. For example, user 7,
     * type 4 and key1 42 give _acount_uid='7' and message_type='4' and key1='42'.
     */
    private String constructUpdateCondition(String userId, String messageType, String key1, String key2, String key3) {
        String ret = COLUMN_KEY_ACOUNT$UID+"='"+escape(userId)+"' and "+COLUMN_KEY_MESSAGE$TYPE+"='"+escape(messageType)+"'";
        if(key1 != null)
            ret += " and "+COLUMN_KEY_KEY1+"='" + escape(key1)+"'";
        if(key2 != null)
            ret += " and "+COLUMN_KEY_KEY2+"='" + escape(key2)+"'";
        if(key3 != null)
            ret += " and "+COLUMN_KEY_KEY3+"='" + escape(key3)+"'";
        return ret;
    }

    /**
     * Changes only the pinned flag and the update time, and leaves the content as it is.
     */
    public long updateAlwaysTop(String userId, String tmpUid, AlarmMessageDto dto) {
        long ret = -1;
        if(dto != null)
            ret = updateAlwaysTop(userId
                    , dto.isAlwaysTop()
                    , String.valueOf(dto.getMessageType()), tmpUid, null, null);
        return ret;
    }

    private long updateAlwaysTop(String userId, boolean alwaysTop, String messageType, String key1, String key2, String key3) {
        ContentValues cv = new ContentValues();
        //非置顶时存NULL而不是"0"
        cv.put(COLUMN_IS$ALWAYS$TOP, alwaysTop?"1":null);
        cv.put(COLUMN_KEY_UPDATE$TIME, new SimpleDateFormat(AlarmsHistoryTable.UPDATE_TIME_DATE_PATTERN).format(new Date()));

        String sqlCondition = constructUpdateCondition(userId, messageType, key1, key2, key3);

        return super.update(TABLE_NAME, cv, sqlCondition);
    }

    public long deleteHistoryForGroupChat(String userId, String groupChatId) {
        // The message type is passed as text, in the same form String.valueOf gives it when a row
        // is inserted.
        return deleteHistory(userId, "9", groupChatId);
    }

    public long deleteHistoryForFriendChat(String userId, String friendUserId) {
        return deleteHistory(userId, "4", friendUserId);
    }

    public long deleteHistoryForTempChat(String userId, String tmpUid) {
        return deleteHistory(userId, "8", tmpUid);
    }

    public long deleteHistory(String userId, String messageType, String key1) {
        // A row is deleted only when user, message type and key1 all match.
        String sqlCondition = COLUMN_KEY_ACOUNT$UID+"='"+escape(userId)+"' and "+COLUMN_KEY_MESSAGE$TYPE+"='"+escape(messageType)+"' and "+COLUMN_KEY_KEY1+"='"+escape(key1)+"'";

        return super.delete(TABLE_NAME, sqlCondition);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Format for the _update_time values written by updates, matching the text SQLite's datetime
     * function gives.
     */
    public final static String UPDATE_TIME_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
}
