/*
 * Opens the app's SQLite database and, on first creation, makes the one user table. The table is
 * keyed by user id and holds each account's OAuth token and secret, name, email and icon blob.
 * onUpgrade is empty, so a database made by an older version keeps its existing tables.
 */
package oz.mfm.core.datax;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MoefmOpenDBHelper extends SQLiteOpenHelper {

	final static String DBNAME = "MoefouDB";
	final static int DBVERSION = 0x0002;
	final static String USERTABLENAME = "MoefouUserTable";
	final static String M_USERID = "MoefouUserId";
	final static String M_TOKEN = "Accesstoken";
	final static String M_SECERT = "TokenSecert";
	final static String M_USERNAME = "MoefouUserName";
	final static String M_USEREMAIL = "MoefouUserEmail";
	final static String M_USERICON = "MoefouUserIcon";

	/**
	 * Column names are spelled out here and must stay equal to the M_ constants.
	 */
	final static String CREATEUSERTAB = 
	"CREATE TABLE IF NOT EXISTS " + USERTABLENAME +	" (" +
	" MoefouUserId nvarchar(30) PRIMARY KEY, Accesstoken nvarchar(100)," +
	" TokenSecert nvarchar(100), MoefouUserName nvarchar(50), MoefouUserEmail navrchar(50), MoefouUserIcon blob )";

	public MoefmOpenDBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION);

	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATEUSERTAB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
