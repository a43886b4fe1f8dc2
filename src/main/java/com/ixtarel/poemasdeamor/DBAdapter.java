/*
 * Ships a prebuilt SQLite poem database as an app asset and serves poems from it. createDataBase
 * must run first: it probes for an existing file, and only when none opens does it let the helper
 * create an empty file and then overwrite it byte for byte with the asset. openDataBase then keeps
 * a single read-write handle in myDataBase that every query and insert uses, and it replaces any
 * handle already open. close releases that handle together with the helper's own. Entries come
 * back as a quoted poem followed by its author.
 */
package com.ixtarel.poemasdeamor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class DBAdapter extends SQLiteOpenHelper 
{ 
	public static final String KEY_ROWID = "_id"; 
	public static final String KEY_AUTOR = "autor";
	public static final String KEY_QUOTE = "poema"; 
	
	/**
	 * Replaced in createDataBase with the context's real database directory, so the copy and
	 * openDataBase use that value once createDataBase has run; being static, the change is shared
	 * by every instance.
	 */
	private static String DB_PATH = "/data/data/com.ixtarel.poemasdeamor/databases/"; 
	private static String DB_NAME_COMPRESSED = "poemasdeamor.sqlite.zip";
	private static String DB_NAME = "poemasdeamor.sqlite";  
	private static final String DATABASE_TABLE = "tblpoemasdeamor";

	/**
	 * The one handle used by all queries and inserts; it stays null until openDataBase runs, so
	 * any query before that throws NullPointerException.
	 */
	private SQLiteDatabase myDataBase; 
	private final Context myContext;
	
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
 	public DBAdapter(Context context)
 	{
 		// Version 1 with no cursor factory; the helper is used here only to make the platform
 		// create the empty database file that the asset copy then overwrites.
 		super(context, DB_NAME, null, 1); 
 		this.myContext = context;
 	}	
     
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
	public void createDataBase() throws IOException, IllegalArgumentException, IllegalAccessException
	{
		// Derived from the context so that the existence probe and the copy look in the same
		// directory where the helper creates its file.
		DB_PATH = myContext.getDatabasePath(DB_NAME).getParent() + "/";
   	 	boolean dbExist = checkDataBase();
		if(!dbExist)
		{
			//By calling this method and empty database will be created into the default system path
			//of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();

			try 
			{
				copyDataBase();
			}
			catch (IOException e)
			{
				// drop the empty database, so that the next start copies again
				myContext.deleteDatabase(DB_NAME);
				// Wrapping the failure in an Error means callers that catch IOException do not
				// intercept it.
				throw new Error("Error copying database :" + e.toString());
			}
		}
	}
	
	 /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
	 private boolean checkDataBase()
	 { 
		SQLiteDatabase checkDB = null;
	 	try
	 	{
	 		String myPath = DB_PATH + DB_NAME;
	 		// Opening read-only is the existence test: a missing or unopenable file throws
	 		// SQLiteException, and checkDB stays null.
	 		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	 	}
	    catch(SQLiteException e)
	    { 
	    	//database doesn't exist yet.
	    } 
	    if(checkDB != null)
	    {
	    	checkDB.close(); 
	    }

	    return checkDB != null;
	 } 
    
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering byte stream.
     * */
	 private void copyDataBase() throws IOException, IllegalArgumentException, IllegalAccessException 
	 { 
	 	//Open your local db as the input stream
	 	int bufferSize = 1024;  
	 	byte[] buffer = new byte[bufferSize];
	 	try
	 	{
	 		InputStream myInput = myContext.getAssets().open(DB_NAME);
	 		// Path to the just created empty db  
	 		OutputStream myOutput = new FileOutputStream(DB_PATH + DB_NAME);
	 		
	 		int i;
	 		// read returns -1 at the end of the stream, which ends the loop; only the i bytes
	 		// actually read are written, so a final partial chunk of, say, 300 bytes copies
	 		// exactly 300.
	 		while((i = myInput.read(buffer)) > 0)
	 		{
	 			myOutput.write(buffer, 0, i);
	 		}
	 		
	 		//Close the streams
	 		myOutput.close();
	 		myOutput.flush();
	 		myInput.close();
	 		
	 		Log.i("Database", "New database has been copied to device!");
	 	}
	 	catch(IOException e)
	 	{
	 		e.printStackTrace();
	 		// Rethrown after printing so that createDataBase can delete the half-written file
	 		// before raising its Error.
	 		throw e;
	    } 
	 }
	
	public void openDataBase() throws SQLException
	{
		//Open the database
		String myPath = DB_PATH + DB_NAME;
		// Closing an earlier handle first lets the screen call this before every lookup without
		// leaving earlier connections open.
		if(myDataBase != null)
			myDataBase.close();
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}
	  
	
 	@Override
 	public synchronized void close() 
 	{
 	    if(myDataBase != null)
 		    myDataBase.close();
 	    // Also closes the helper's own database, which getReadableDatabase opened during
 	    // createDataBase.
 	    super.close();
 	}
 
	/**
	 * The schema comes only from the copied asset file, so these callbacks do nothing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Inserts a quote
	 * @param Quote
	 * @return
	 */
	public long insertQuote(String Quote)
	{ 
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_QUOTE, Quote);
       
		// Sets only the poem column and leaves autor null; the result is the new row id, or -1 on
		// failure.
		return myDataBase.insert(DATABASE_TABLE, null, initialValues);
	} 
   
   //return entry count
   public int getQuoteCount()
   {
	   // COUNT on the poema column counts only rows whose poem is not null, unlike the COUNT(*) in
	   // getEntryCount.
	   Cursor c = myDataBase.rawQuery("SELECT COUNT(" + KEY_QUOTE + ") FROM " + DATABASE_TABLE, null);
	   if (c.moveToFirst())
	   {
	       // Found!
		   return c.getInt(0);
	   }
	   
	   return c.getInt(0);
   }

	public String getRandomEntry()
	{
		
		//get a random entry id.
		Random r = new Random();
	    // With a count of 86, nextInt yields 0..85 and the +1 gives 1..86, so a row is found only
	    // when ids run contiguously from 1.
	    int theID = r.nextInt(getQuoteCount()) + 1;
	    
		//build quotes.
		Cursor c = myDataBase.rawQuery("SELECT " + KEY_QUOTE + " , " + KEY_AUTOR + " , " + KEY_QUOTE + " FROM " + DATABASE_TABLE +" WHERE _id = " + theID, null);
		if (c.moveToFirst())
		{
		    // Found!
		    return '"' + String.valueOf(c.getString(0)) + '"' + ".\n " + "\n " + String.valueOf(c.getString(1));
		}
		
		return '"' + String.valueOf(c.getString(0)) + '"' + ".\n " + "\n " + String.valueOf(c.getString(1));
	}
	
	public String getEntry(int entryID)
	{
		
		// For poem P by author A, the result is P in double quotes, a period, a blank line and
		// then A; String.valueOf turns a null column into the text null.
		Cursor c = myDataBase.rawQuery("SELECT " + KEY_QUOTE + " , " + KEY_AUTOR + " FROM " + DATABASE_TABLE +" WHERE _id = " + entryID, null);
		if (c.moveToFirst())
		{
		    // Found!
		    return '"' + String.valueOf(c.getString(0)) + '"' + ".\n " + "\n " + String.valueOf(c.getString(1));
		}
		
		return '"' + String.valueOf(c.getString(0)) + '"' + ".\n " + "\n " + String.valueOf(c.getString(1));
	}

	//return entry count
	public int getEntryCount()
	{
		// execute the query
		Cursor cursor = myDataBase.rawQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE, null);

		int result = 0;

		// COUNT(*) yields exactly one row, so the loop body runs once; result stays 0 only if no
		// row comes back.
		if (cursor.moveToFirst())
		{

			do
			{
				result = cursor.getInt(0);
			} while (cursor.moveToNext());
		}

		return result;

	}
	
	public void insertEntry(String autor, String poema)
	{
		// sqlEscapeString wraps each value in single quotes and doubles any inner quote, so it's
		// becomes 'it''s' and each value stays a single SQL literal.
		String sqlPoema = DatabaseUtils.sqlEscapeString(poema);
		String sqlAutor = DatabaseUtils.sqlEscapeString(autor);

		// The poem value goes first because the column list is poema then autor, while the
		// method's parameters take the author first.
		String sql = String.format("INSERT INTO %s (%s, %s) VALUES (%s,%s)",
				DATABASE_TABLE, KEY_QUOTE, KEY_AUTOR, sqlPoema, sqlAutor);
		myDataBase.execSQL(sql);
	}
}
