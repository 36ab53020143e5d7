/*
 * Keeps a local SQLite table of users keyed by id, with a unique email and two integer flags. The
 * table is created on first open and dropped and rebuilt whenever DATABASE_VERSION rises. Writes
 * go through insert, update and delete by id. Reads either fetch one user by id or email, mapping
 * columns 0 to 3 by position into a CocoonUser, or return a row count or every email. Only
 * insertUser closes its database handle after use.
 */
package cocoon.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "CocoonDatabase.db";
    private static final String USERS_TABLE_NAME = "users";
    private static final String USERS_EMAIL = "email";
    private static final String USERS_ID = "id";
    private static final String USERS_LOCATION = "location";
    /**
     * The browsing-data flag lives in the column named contacts, matching the create statement.
     */
    private static final String USERS_BROWSING_DATA = "contacts";
    public static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getUser depends on this column order when it reads indexes 0 to 3 from select *.
        db.execSQL(
                "create table if not exists users" +
                        "(id integer primary key, email TEXT NOT NULL UNIQUE, location integer default 0, contacts integer default 0)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored user before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS users");
        onCreate(db);
    }

    public boolean insertUser (String email, boolean location, boolean browsingData) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERS_EMAIL, email);
        contentValues.put(USERS_LOCATION, (location ? 1 : 0));
        contentValues.put(USERS_BROWSING_DATA, (browsingData ? 1 : 0));
        long id = db.insert(USERS_TABLE_NAME, null, contentValues);
        db.close();
        // insert returns -1 on failure, including a second row whose email is already present,
        // since email is UNIQUE, so a duplicate gives false.
        return id != -1;
    }

    public CocoonUser getUser(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor curUser = db.rawQuery( "select * from " + USERS_TABLE_NAME + " where id=" + id + "", null );
        CocoonUser user = null;
        // An unmatched id yields a cursor with zero rows, so null is returned.
        if (curUser != null && curUser.getCount() > 0) {
            curUser.moveToFirst();
            user = new CocoonUser(curUser.getInt(0), curUser.getString(1), (curUser.getInt(2) != 0), (curUser.getInt(3) != 0));
        }
        if (curUser != null) curUser.close();
        return user;
    }

    public CocoonUser getUser(String email) {
        // fail fast
        if (StringUtils.isBlank(email)) {
            return null;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        String cmd = "select * from " + USERS_TABLE_NAME + " where email=?";
        Cursor curUser = db.rawQuery( cmd, new String[] { email } );
        CocoonUser user = null;
        if (curUser != null && curUser.getCount() > 0) {
            curUser.moveToFirst();
            user = new CocoonUser(curUser.getInt(0), curUser.getString(1), (curUser.getInt(2) != 0), (curUser.getInt(3) != 0));
        }
        if (curUser != null) curUser.close();
        return user;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, USERS_TABLE_NAME);
        return numRows;
    }

    public boolean updateUser (CocoonUser user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USERS_EMAIL, user.getEmail());
        contentValues.put(USERS_LOCATION, user.isLocation());
        contentValues.put(USERS_BROWSING_DATA, user.isBrowsingData());
        // The row is matched by id only, so the email and both flags are all overwritten from the
        // passed object.
        db.update(USERS_TABLE_NAME, contentValues, "id = ? ", new String[] { Integer.toString(user.getId()) } );
        return true;
    }

    public Integer deleteUser (Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were removed: 1 for an existing id, 0 otherwise.
        return db.delete(USERS_TABLE_NAME, "id= ? ", new String[] { Integer.toString(id) });
    }

    public ArrayList<String> getAllUsers() {
        ArrayList<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + USERS_TABLE_NAME, null );
        res.moveToFirst();
        // On an empty table moveToFirst finds no row and the cursor is already after the last one,
        // so the loop is skipped and an empty list is returned.
        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(USERS_EMAIL)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

}
