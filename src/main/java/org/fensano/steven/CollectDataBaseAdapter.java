/*
 * Wraps a SQLite table of saved channels in collect.db, holding image, channel and name plus an
 * autoincrement _id. open must be called before any query or write, since they all use the
 * database it opens, and close releases it; open does nothing while already open. Rows are matched
 * by their channel string, which the table does not make unique, so only rows added through
 * insertDataNoRepeat avoid duplicates.
 */
package org.fensano.steven;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectDataBaseAdapter {

    private static final  String DB_NAME = "collect.db";
    private static final  String DB_TABLE = "collect";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, discarding every saved
     * row.
     */
    private static final  int DB_VERSION = 1;    
    private static final  String DB_CREATE = "create table collect(_id integer primary key autoincrement,image text, channel text,name text)";
    private SQLiteDatabase mSQLiteDatabase = null;
    private DatabaseHelper mDatabaseHelper = null;
    private Context   mContext             = null; 
    public CollectDataBaseAdapter(Context context)
    {
        mContext = context;
    }
    //打开数据库
    public void open()
    {
        // The helper field doubles as the open flag; close nulls it so a later open reopens the
        // database.
        if(mDatabaseHelper == null)
            {
             mDatabaseHelper = new DatabaseHelper(mContext, DB_NAME, null, DB_VERSION);
             mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
            }
    }
    
    //关闭数据库
    public void close()
    {
        if(mDatabaseHelper != null)
            {
             mDatabaseHelper.close();
             mDatabaseHelper = null;
            }
    }
      
    //插入一条数据
    public long insertData(String image_url, String channel,String name)
    {
        ContentValues  initialValues = new ContentValues();
        initialValues.put("image", image_url); 
        initialValues.put("channel", channel);
        initialValues.put("name", name);
        // Returns the new row id, or -1 if the insert fails; an existing channel is not checked
        // here.
        return mSQLiteDatabase.insert(DB_TABLE, "_id", initialValues);
    }
    
    //插入一条数据(不重复)
    public long insertDataNoRepeat(String image_url, String channel,String name)
    {   
    	//查询记录是否存在
    	Cursor cur             = fetchData(channel);       
         // Returns 0 when the channel is already stored; autoincrement ids start at 1, so 0 never
         // equals a real row id.
         if(cur != null && cur.getCount() > 0) {
             cur.close();
             return 0;
         }
         if(cur != null)
             cur.close();
         
         ContentValues  initialValues = new ContentValues();
         initialValues.put("image", image_url); 
         initialValues.put("channel", channel);
         initialValues.put("name", name);
         return mSQLiteDatabase.insert(DB_TABLE, "_id", initialValues);
    }
    
    //删除一条数据
    public boolean deleteData(String channel)
    {
        // True when at least one row matched; every row with this channel is removed.
        return mSQLiteDatabase.delete(DB_TABLE, "channel=?", new String[] { channel }) > 0;
    }
      
    //查询所有数据
    public Cursor fetchAllData()
    {
        // No ordering is given, so rows come back in whatever order SQLite yields.
        return mSQLiteDatabase.query(DB_TABLE, new String[] { "_id", "image", "channel","name"},
                                     null, null, null, null, null);
    }

    //根据channel查询某条数据
    public Cursor fetchData(String channel) throws SQLException
    {
            // The cursor is positioned on its first row before it is returned, and the caller must
            // close it.
            Cursor mCursor = mSQLiteDatabase.query(true, DB_TABLE, new String[] { "_id", "image", "channel","name"},
                            "channel=?",new String[] { channel }, null, null, null, null);
            if (mCursor != null) {
                    mCursor.moveToFirst();
            }
        return mCursor;
    }
    
    //根据channel更新某条数据
    public boolean updateData(String image_url, String channel,String name)
    {
        ContentValues args = new ContentValues();
        args.put("image", image_url);
        args.put("channel", channel);
        args.put("name", name);
        // Every row with this channel gets the new values; returns false when none matched.
        return mSQLiteDatabase.update(DB_TABLE, args, "channel=?" , new String[] { channel }) > 0;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) 
        {
            super(context, name, factory, version);
        }


        //创建数据库或表等
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Runs only when collect.db does not yet exist.
            db.execSQL(DB_CREATE);
        }
        
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
                db.execSQL("drop table if exists collect");
                onCreate(db);
		}
    }
}
