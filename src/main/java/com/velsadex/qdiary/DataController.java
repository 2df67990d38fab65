package com.velsadex.qdiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseIntArray;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The store of diary records: one SQLite table. One instance per application context.
 */
public class DataController {
    private static final boolean DEBUG = false;
    private static final String TAG = "DataController";

    private static final String DB_NAME = "qdiary.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "records";
    private static final String COLS = "id, content, liked, mood, weather, address, images, bg, createdAt, updatedAt";

    private static DataController sInstance;

    private final Context mContext;
    private final DbHelper mDbHelper;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT,"
                    + " liked INTEGER, mood INTEGER, weather INTEGER, address TEXT, images TEXT, bg INTEGER,"
                    + " createdAt INTEGER, updatedAt INTEGER)");
            db.execSQL("CREATE INDEX idx_records_created ON " + TABLE + " (createdAt)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DataController(Context appContext) {
        mContext = appContext;
        mDbHelper = new DbHelper(appContext);
    }

    /**
     * Follows the application context it is given, so a new application (a new test) gets a new
     * store.
     */
    public static synchronized DataController getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (sInstance == null || sInstance.mContext != app) {
            if (sInstance != null) sInstance.mDbHelper.close();
            sInstance = new DataController(app);
        }
        return sInstance;
    }

    private ContentValues toValues(Record record) {
        ContentValues cv = new ContentValues();
        cv.put("content", record.content);
        cv.put("liked", record.like);
        cv.put("mood", record.mood);
        cv.put("weather", record.weather);
        cv.put("address", record.address);
        cv.put("images", record.getImagesJson());
        cv.put("bg", record.bg);
        cv.put("createdAt", record.createdAt);
        cv.put("updatedAt", record.updatedAt);
        return cv;
    }

    private Record fromCursor(Cursor c) {
        Record record = new Record();
        record.id = c.getInt(0);
        record.content = c.getString(1) == null ? "" : c.getString(1);
        record.like = c.getInt(2);
        record.mood = c.getInt(3);
        record.weather = c.getInt(4);
        record.address = c.getString(5) == null ? "" : c.getString(5);
        record.setImages(c.getString(6));
        record.bg = c.getInt(7);
        record.createdAt = c.getInt(8);
        record.updatedAt = c.getInt(9);
        return record;
    }

    private List<Record> query(String where, String[] args, String order) {
        List<Record> list = new ArrayList<>();
        Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT " + COLS + " FROM " + TABLE
                + (where != null ? " WHERE " + where : "") + " ORDER BY " + order, args);
        try {
            while (c.moveToNext()) list.add(fromCursor(c));
        } finally {
            c.close();
        }
        return list;
    }

    public void addRecord(Record record) {
        if (record == null) return;
        record.id = (int) mDbHelper.getWritableDatabase().insert(TABLE, null, toValues(record));
        log("addRecord " + record.id);
    }

    public void editRecord(Record record) {
        if (record == null) return;
        record.updatedAt = SDateTime.getEpochTime();
        mDbHelper.getWritableDatabase().update(TABLE, toValues(record), "id = ?",
                new String[]{String.valueOf(record.id)});
    }

    public void delRecord(Record record) {
        if (record == null) return;
        mDbHelper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(record.id)});
    }

    public Record getRecord(int id) {
        List<Record> list = query("id = ?", new String[]{String.valueOf(id)}, "id");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Newest first, with a month row (month, year) before the records of each month.
     */
    public List<SListViewItem> getRecords(String keyword) {
        List<Record> records;
        if (keyword == null || keyword.isEmpty()) {
            records = query(null, null, "createdAt DESC, id DESC");
        } else {
            records = query("content LIKE ?", new String[]{"%" + keyword + "%"}, "createdAt DESC, id DESC");
        }

        List<SListViewItem> items = new ArrayList<>();
        String lastYearMonth = null;
        for (Record record : records) {
            String yearMonth = record.getYearMonth();
            if (!yearMonth.equals(lastYearMonth)) {
                lastYearMonth = yearMonth;
                RecordItem monthItem = new RecordItem(RecordItem.ITEM_TYPE_MONTH);
                monthItem.monthDate = record.getMonth();
                monthItem.yearWeek = record.getYear();
                items.add(monthItem);
            }
            RecordItem item = new RecordItem(RecordItem.ITEM_TYPE_NORMAL);
            item.record = record;
            item.monthDate = record.getDate();
            item.yearWeek = record.getWeekday();
            items.add(item);
        }
        return items;
    }

    /**
     * Day depoch -> mood of that day's newest record, for the month that monthBeginDepoch is in
     * (0: the current month).
     */
    public SparseIntArray getBgList(int monthBeginDepoch) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(SDateTime.getDayBeginEpoch(monthBeginDepoch) * 1000L);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int begin = (int) (cal.getTimeInMillis() / 1000);
        cal.add(Calendar.MONTH, 1);
        int end = (int) (cal.getTimeInMillis() / 1000);

        SparseIntArray bgList = new SparseIntArray();
        // Oldest first, so the newest record of a day is put last.
        for (Record record : query("createdAt >= ? AND createdAt < ?",
                new String[]{String.valueOf(begin), String.valueOf(end)}, "createdAt, id")) {
            bgList.put(record.getCreateDepoch(), record.mood);
        }
        return bgList;
    }

    private int countBetween(int begin, int end) {
        Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE
                + " WHERE createdAt >= ? AND createdAt < ?", new String[]{String.valueOf(begin), String.valueOf(end)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public boolean hasRecord(int depoch) {
        if (depoch == 0) depoch = SDateTime.getDepoch(0);
        return countBetween(SDateTime.getDayBeginEpoch(depoch), SDateTime.getDayBeginEpoch(depoch + 1)) > 0;
    }

    /**
     * createdAt of the newest record, 0 when there is none.
     */
    public int getLastRecordTime() {
        Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT MAX(createdAt) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Days in a row with records, ending on the day of lastTime.
     */
    public int getWriteDays(int lastTime) {
        if (lastTime <= 0) return 0;
        int expected = SDateTime.getDepoch(lastTime);
        int days = 0;
        Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT createdAt FROM " + TABLE
                + " WHERE createdAt < ? ORDER BY createdAt DESC",
                new String[]{String.valueOf(SDateTime.getDayBeginEpoch(expected + 1))});
        try {
            while (c.moveToNext()) {
                int depoch = SDateTime.getDepoch(c.getInt(0));
                if (depoch == expected) {
                    days++;
                    expected--;
                } else if (depoch < expected) {
                    break;
                }
            }
        } finally {
            c.close();
        }
        return days;
    }

    public static void share(SActivityBase activity) {
        if (activity == null) return;
        String name = SAppInfo.getName(activity);
        new SShare(activity).share(activity.getString(R.string.diary_share_title),
                activity.getString(R.string.diary_share_text, name));
    }

    /**
     * Posts the daily reminder: from 20:00, once a day, while reminders are on and today has no
     * record. It opens MainActivity.
     */
    public static void checkForNotification(Context context) {
        if (context == null || !Configs.isNotificationOn()) return;
        int depoch = SDateTime.getDepoch(0);
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20 || Configs.getLastNotifyDepoch() == depoch) return;
        if (getInstance(context).hasRecord(depoch)) return;
        Configs.setLastNotifyDepoch(depoch);
        new SNotification(context, R.drawable.img_notify_small, R.drawable.img_tab_diary_h)
                .send(context.getString(R.string.notify_title), context.getString(R.string.notify_text), MainActivity.class);
    }
}
