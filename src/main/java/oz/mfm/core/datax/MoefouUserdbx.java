/*
 * Keeps Moefou user accounts in the SQLite table MoefouUserTable and builds users from a JSON
 * profile response. Callers set the public musers list first. addRec, modRec and delRec then act
 * on each user in it by id, and findRec appends the rows it reads back into it. Every record
 * method opens the database through the helper on entry and closes it before it returns, so no
 * connection stays open between calls.
 */
package oz.mfm.core.datax;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import oz.mfm.core.MoefouUser;
import oz.mfm.core.exception.MFMNoContainerException;

public class MoefouUserdbx  implements dbx {
	/**
	 * Shared container for every record method; while it is null, those methods throw
	 * MFMNoContainerException.
	 */
	public List<MoefouUser> musers=null;
	SQLiteDatabase mMoefouDB=null;
	MoefmOpenDBHelper mDBHelper=null;
	Context mContext=null;
	final static String J_RESPONSE="response";
    final static String J_USER="user";
	final static String J_UID="uid";
	final static String J_USERNAME="user_name";
	final static String J_USERAVATAR="user_avatar";
	final static String J_AVATARSMALL="small";
	public MoefouUserdbx(Context context)
	{
		mContext=context;
	}
	/**
	 * Parses a response shaped as response.user with uid, user_name and user_avatar.small, then
	 * downloads the small avatar on the calling thread and sets it as the icon. If the response,
	 * user or avatar object is missing, null is returned. A later JSON or download failure returns
	 * the user with only the fields set so far.
	 */
	public MoefouUser createUser(String UserinfoJson,
			                     String accesstoken,
			                     String tokensecert)
	{
		MoefouUser user=null;
		try{
			JSONObject jresponse=new JSONObject(UserinfoJson);
			JSONObject juser=jresponse.getJSONObject(J_RESPONSE);
			juser=juser.getJSONObject(J_USER);
			
			JSONObject juserava=juser.getJSONObject(J_USERAVATAR);
			user=new MoefouUser();
			user.setUserid(juser.getString(J_UID));
			user.setUsername(juser.getString(J_USERNAME));
			user.setAccessToken(accesstoken);
			user.setTokenSecert(tokensecert);

			//get the user icon
			String coverurl=juserava.getString(J_AVATARSMALL);
			URL url=new URL(coverurl);
			URLConnection res=url.openConnection();
			InputStream is =res.getInputStream();
			user.setUserIcon(new BitmapDrawable(is));
			is.close();
		}
		catch(JSONException jsone){

		}
		catch(IOException ioe){

		}
		return user;
	}

	/**
	 * The helper is built once and reused, and each call stores a writable database in mMoefouDB;
	 * closedb closes that field, so it must follow opendb.
	 */
	@Override
	public int opendb () {
		if (mDBHelper==null){
			mDBHelper= new MoefmOpenDBHelper(mContext);
		}

		mMoefouDB=mDBHelper.getWritableDatabase();
		return 0;
	}
	@Override
	public int closedb () {
		mMoefouDB.close();
		return 0;
	}
	/**
	 * Updates the row whose MoefouUserId matches each user and writes only non-null fields, so a
	 * null field keeps its stored value; users without an id are skipped.
	 */
	@Override
	public int modRec ()  throws MFMNoContainerException{
		if (musers==null){
			throw new MFMNoContainerException("You must give me a container!!");
		}
		opendb();
		for (int i=0;i<musers.size();i++){
			MoefouUser user=musers.get(i);
			if(user.getUserid()!=null){
				ContentValues values=new ContentValues();
				if(user.getAccessToken()!=null)
					values.put("Accesstoken", user.getAccessToken());
				if(user.getTokenSecert()!=null)
					values.put("TokenSecert", user.getTokenSecert());
				if(user.getUsername()!=null)
					values.put("MoefouUserName", user.getUsername());
				if(user.getUserEmail()!=null)
					values.put("MoefouUserEmail", user.getUserEmail());
				// The icon is stored as lossless PNG bytes, the form that findRec decodes back
				// into a BitmapDrawable.
				if(user.getUserIcon()!=null){
					ByteArrayOutputStream os=new ByteArrayOutputStream();
					user.getUserIcon().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
					values.put("MoefouUserIcon", os.toByteArray());
				}
				mMoefouDB.update("MoefouUserTable",
						         values,
						         "MoefouUserId = ?",
						         new String[]{user.getUserid()});
			}
		}
		return closedb();
	}
	/**
	 * Inserts one row per user that has an id, and leaves out columns for null fields so they take
	 * the table's defaults.
	 */
	@Override
	public int addRec () throws MFMNoContainerException{
		if (musers==null){
			throw new MFMNoContainerException("You must give me a container!!");
		}
		opendb();
		for (int i=0;i<musers.size();i++){
			MoefouUser user=musers.get(i);
			if(user.getUserid()!=null){
				ContentValues values=new ContentValues();
			    values.put("MoefouUserId", user.getUserid());
				if(user.getAccessToken()!=null)
			    values.put("Accesstoken", user.getAccessToken());
				if(user.getTokenSecert()!=null)
				values.put("TokenSecert", user.getTokenSecert());
				if(user.getUserIcon()!=null){
					ByteArrayOutputStream os=new ByteArrayOutputStream();
					user.getUserIcon().getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
					values.put("MoefouUserIcon", os.toByteArray());
				}
				if(user.getUserEmail()!=null)
				values.put("MoefouUserEmail", user.getUserEmail());
				if(user.getUsername()!=null)
				values.put("MoefouUserName", user.getUsername());
				mMoefouDB.insert("MoefouUserTable", null, values);
			}
		}
		return closedb();
	}
	/**
	 * Rows are matched by MoefouUserId alone; the other user fields play no part.
	 */
	@Override
	public int delRec () throws MFMNoContainerException{
		if (musers==null){
			throw new MFMNoContainerException("You must give me a container!!");
		}
		opendb();
		for (int i=0;i<musers.size();i++){
			MoefouUser user=musers.get(i);
			if(user.getUserid()!=null){
				mMoefouDB.delete("MoefouUserTable", 
						         "MoefouUserId = ?", 
						         new String[]{user.getUserid()});
			}
		}
		return closedb();
	}
	/**
	 * Appends to musers without clearing it, so the count includes users already there: two
	 * existing users plus three matched rows returns 5.
	 */
	@Override
	public int findRec (String query) throws MFMNoContainerException{
		// if query=null,then it will find all records
		if (musers==null){
			throw new MFMNoContainerException("You must give me a container first before you use this function!!");
		}
		opendb();
		MoefouUser user=null;
		String condition=null;
		String[] conditionArgs=null;
		if (query!=null){
			condition="MoefouUserId = ?";
			conditionArgs=new String[]{query};
		}

		// A null column list returns every column in table order, which the index reads below rely
		// on: 0 id, 1 token, 2 secret, 3 name, 4 email, 5 icon.
		Cursor cursor=mMoefouDB.query("MoefouUserTable", 
				                           null, 
				                           condition, 
				                           conditionArgs, 
				                           null, 
				                           null, 
				                           null);
		while(cursor.moveToNext()){
			try{
			user=new MoefouUser();
			user.setUserid(cursor.getString(0));
			user.setAccessToken(cursor.getString(1));
			user.setTokenSecert(cursor.getString(2));
			user.setUsername(cursor.getString(3));
			}
			catch(Exception e)
			{e.printStackTrace();}
			// Each field is read in its own try, so a null or undecodable icon or email still
			// leaves the user added with its other fields.
			try{
			byte[] data=cursor.getBlob(5);
			ByteArrayInputStream is=new ByteArrayInputStream(data);
			user.setUserIcon(new BitmapDrawable(is));	
			}
			catch(Exception e)
			{e.printStackTrace();}
			try{
			user.setUserEmail(cursor.getString(4));
			}catch(Exception e)
			{e.printStackTrace();}
			musers.add(user);
		}
		cursor.close();
		closedb();
		return musers.size();
	}

}
