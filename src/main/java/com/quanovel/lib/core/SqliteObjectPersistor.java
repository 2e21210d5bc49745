/*
 * Keeps Java-serialized events in a SQLite table, one blob per row, and mirrors them in an
 * in-memory list. Construction opens the database named "tf_"+name. The same name is used for the
 * table, which is created when the database file is new. Construction then loads up to
 * MAX_IN_MEMORY_ITEMS rows, deleting any that fail to deserialize. A write serializes the object,
 * inserts it, stamps it with the new row id and appends it to the list. A removal deletes by those
 * ids and, for batches, reloads the list from the table. The public methods are synchronized on
 * the instance, so the list and the table change under one lock.
 */
package com.quanovel.lib.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanovel.lib.events.SessionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqliteObjectPersistor<T extends SessionEvent> extends SQLiteOpenHelper{

    private static final String TAG = SqliteObjectPersistor.class.getSimpleName();
	
	/**
	 * Row limit for each read of the table; writeObject appends past it, so the list can grow
	 * beyond this until the next reload.
	 */
	public static final int MAX_IN_MEMORY_ITEMS = 50;
	
	private static final int OBJECTDB_VERSION = 1;
	private final String mName;
	
	/**
	 * The %s is filled with mName. The autoincremented id doubles as each object's persistent id.
	 */
	private static final String CREATEDB_STATEMENT =
		    "CREATE TABLE IF NOT EXISTS %s " +
		    " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
		    " data BLOB NOT NULL);";
	private static final String ID_COLUMN = "id";
	private static final String DATA_COLUMN = "data";
	
	private List<T> mItems;
	
	/**
	 * A failure is logged and rethrown, so opening the database fails instead of leaving it
	 * without its table.
	 */
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		try {
			sqLiteDatabase.execSQL(String.format(CREATEDB_STATEMENT,mName));
		} catch (SQLiteException e) {
			Logger.e("Error creating database",e);
			throw e;
		}
	}

	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		throw new UnsupportedOperationException("No upgrade script as there is only 1 version of this db");
	}

	/**
	 * readItems runs here, so the database is opened, and created if needed, during construction.
	 * The IOException it declares passes to the caller.
	 */
	public SqliteObjectPersistor(Context context, String name) throws IOException {
		super(context, "tf_"+name, null, OBJECTDB_VERSION);
		mName = "tf_"+name;
		mItems = readItems();
	}

	/**
	 * Rows that deserialize are collected and stay in the table until removed. The ids of rows
	 * that fail to deserialize are joined, e.g. "3,7,9", and those rows are deleted in one
	 * statement.
	 */
	private synchronized List<T> readItems() throws IOException {
		// queryItems returns null when the database can't be opened; the method then returns an
		// empty list.
		Cursor cursor = queryItems();
		List<T> objects = new ArrayList<T>(MAX_IN_MEMORY_ITEMS);
		if (cursor != null) {
			StringBuilder delete = new StringBuilder();
			if (cursor.getCount() > 0) {
				int idIndex = cursor.getColumnIndex(ID_COLUMN);
				int dataIndex = cursor.getColumnIndex(DATA_COLUMN);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int objectId = cursor.getInt(idIndex);
					// A null result means the blob could not be read back. Its id is queued for
					// deletion so the row is not retried on every load.
					T object = deserializeItem(objectId,cursor.getBlob(dataIndex));
					if (object != null) {
						objects.add(object);
					} else {
						if (delete.length() != 0) {
							delete.append(',');
						}	
						delete.append(objectId);
					} 
					cursor.moveToNext();
				}
			}
        	cursor.close();
        	// Bad rows are removed only after the cursor is closed, all in one IN statement.
        	if (delete.length() != 0) {
        		removeObjects(delete.toString());
        	}
		}
		return objects;
	}
	@SuppressWarnings("unchecked")
	private T deserializeItem(int id,byte[] data) throws IOException {
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			ObjectInputStream objectData = new ObjectInputStream(bytes);
			T object = (T) objectData.readObject();
			object.setPersistentId(id);
			objectData.close();
			return object;
		} catch (ClassNotFoundException e) {
			Logger.wtf("Unknown class deserializing object",e);
		} catch (Throwable e) {
			Logger.e("Error adding item from sqlite cache.",e);
		}
		return null;
	}

	private Cursor queryItems() {
		try {
			SQLiteDatabase database = getReadableDatabase();
	        
			// No selection and no order are given, only a limit. For example, a table of 80 rows
			// yields 50 of them.
			return database.query(
	        	mName,
	            null,
	            null,
	            null, 
	            null,
	            null, 
	            null,
	            String.valueOf(MAX_IN_MEMORY_ITEMS)
	        );
		} catch (SQLException e) {
			Logger.wtf("Database can not be opened",e);
		}
		
		return null;
    }
	
    /**
     * Returns 1 or 0 so callers can sum results. The object joins mItems only after the insert
     * returned a row id other than -1; that id becomes its persistent id. A serialization
     * IOException returns 0 without logging.
     */
    public synchronized int writeObject(T object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream objectData = new ObjectOutputStream(bytes);
			objectData.writeObject(object);
			objectData.close();
			byte[] buffer = bytes.toByteArray();
			SQLiteDatabase database = getWritableDatabase();
			ContentValues values = new ContentValues(1);
			values.put(DATA_COLUMN, buffer);
			long rowId = database.insert(mName, null, values);
			
			if (rowId != -1){
				Logger.d(TAG,"Event with id "+rowId+" written");
				object.setPersistentId(rowId);
				mItems.add(object);
				return 1;
			}else{
				Logger.e(TAG,"Event "+object+" has NOT been written to DB");
			}
		} catch (IOException e) {
		} catch (Exception e) {
			Logger.wtf("Database can not be opened",e);
		}
		return 0;
	}
    
    /**
     * Each object is its own insert, not one transaction. For example, 3 successes out of 4 return
     * 3.
     */
    public synchronized int writeObjects(T[] objects) {
        int total = 0;
        for (T object : objects) {
        	total += writeObject(object);
        }
        return total;
    }
    
    public synchronized int removeObject(T object) {
    	// Deletes the row only if the object was in the in-memory list (by equals) and has an id
    	// other than -1; otherwise returns 0. Unlike the array version, this does not reload the
    	// list.
    	if (mItems.remove(object) && object.getPersistentId() != -1) {
    		return removeObjects(new String[]{String.valueOf(object.getPersistentId())});
    	}
    	return 0;
	}
    
	/**
	 * Objects whose id is -1 are left out of the id list. If none remain, it returns -1 and leaves
	 * memory untouched. For example, 5 objects of which 2 lack ids can delete at most 3 rows, and
	 * that mismatch is logged.
	 */
	public synchronized int removeObjects(T[] objects) {
		
		final String ids = getIdsString(objects);
        if (ids.length() != 0) {
        	Logger.d(TAG,"Deleting "+ids+" from the db.");
        	int removed = removeObjects(ids);
        	mItems.removeAll(Arrays.asList(objects));
        	if (removed != objects.length) {
                //Something is wrong
        		Logger.wtf(TAG,"Error keeping data in sync with db");
        	}
            // Reads the table again, so that rows beyond the ones in memory are loaded.
            readItemsSafely();
            return removed;
        }
        return -1;
	}

	/**
	 * Joins the ids that are not -1 with commas: ids 4, -1, 9 give "4,9". No usable id gives an
	 * empty string.
	 */
	private static <T extends SessionEvent> String getIdsString(T[] objects) {
		StringBuilder ids = new StringBuilder();
		for (T object : objects) {
        	final long persistentId = object.getPersistentId();
        	if (persistentId != -1) {
        		if (ids.length() != 0) {
        			ids.append(',');
        		}
        		ids.append(persistentId);
        	}
        }
		return ids.toString();
	}

	/**
	 * On IOException, mItems keeps its previous list.
	 */
	private void readItemsSafely() {
		try {
			mItems = readItems();
		} catch (IOException e) {
			Logger.wtf(TAG,e);
		}
	}

    /**
     * Deletes one id per statement inside a single transaction. getWritableDatabase sits outside
     * the try, so a failure to open the database reaches the caller.
     */
    private int removeObjects(String[] ids) {
        int removed = 0;
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            for (String id : ids) {
                removed += database.delete(mName, ID_COLUMN+"=?", new String[]{id});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
        	Logger.wtf("Database can not be opened",e);
        } finally {
            database.endTransaction();
        }
        return removed;
    }

    /**
     * The ids string is spliced into the IN clause as built from numeric ids. One statement
     * deletes them all; any failure is logged and 0 is returned.
     */
    private int removeObjects(String ids) {
        int removed = 0;
        try {
            SQLiteDatabase database = getWritableDatabase();
            removed = database.delete(mName, ID_COLUMN+" IN ("+ids+")", null);
        } catch (Exception e) {
        	Logger.wtf("Database can not be opened",e);
        }
        return removed;
    }

	/**
	 * Counts the in-memory list, not the rows in the table.
	 */
	public synchronized int getObjectCount() {
		return mItems.size();
	}

	public synchronized T getObject(int index) {
		return mItems.get(index);
	}

	/**
	 * Memory is emptied first, so it stays empty even if the table delete fails.
	 */
	public synchronized void clear() {
		Logger.d(TAG,"Deleted "+mItems.size()+" events from memory cache.");
        mItems.clear();
        try {
            SQLiteDatabase database = getWritableDatabase();
            int count = database.delete(mName, null, null);
            Logger.d(TAG,"Deleted "+count+" events from db.");
        } catch (Exception e) {
        	Logger.wtf("Database can not be opened",e);
        }
	}

	/**
	 * Drops the table instead of emptying it. onCreate runs only for a new database file, so this
	 * instance does not recreate the table.
	 */
	public synchronized void destroy() {
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("DROP TABLE IF EXISTS "+mName);
		} catch (SQLException e) {
			Logger.wtf("Database can not be opened",e);
		}
		mItems.clear();
	}
	
}
