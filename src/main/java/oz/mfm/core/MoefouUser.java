/*
 * Holds one user's id, access token, token secret, name, email and icon, each behind a plain
 * getter and setter. The fields are package-private, so code in the same package can also set them
 * directly.
 */
package oz.mfm.core;

import android.graphics.drawable.BitmapDrawable;

/**
 * the user entity class
 *
 */
public class MoefouUser {
	
	String mUserid=null;
	String mToken=null;
	String mSecert=null;
	String mUsername=null;
	String mUserEmail=null;
	BitmapDrawable mUserIcon=null;
	
	/**
	 * Leaves every field null.
	 */
	public MoefouUser(){};
	
	/**
	 * AccessToken is stored in mToken and TokenSecert in mSecert.
	 */
	public MoefouUser(String Uid,String AccessToken,String TokenSecert,String Name,String email,BitmapDrawable icon)
	{
		mUserid=Uid;
		mToken=AccessToken;
		mSecert=TokenSecert;
		mUsername=Name;
		mUserEmail=email;
		mUserIcon=icon;
	}
	
	public String getUserid()
	{
		return mUserid;
	}
	
	public void setUserid(String id)
	{
		 mUserid=id;
	}
	
	
	public String getAccessToken()
	{
		return mToken;
	}
	
	public void setAccessToken(String token)
	{
		 mToken=token;
	}
	
	public String getTokenSecert()
	{
		return mSecert;
	}
	
	public void setTokenSecert(String secert)
	{
		 mSecert=secert;
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public void setUsername(String uname)
	{
		 mUsername=uname;
	}
	
	public BitmapDrawable getUserIcon()
	{
		return mUserIcon;
	}
	
	public void setUserIcon(BitmapDrawable icon)
	{
		mUserIcon=icon;
	}

	public String getUserEmail()
	{
		
		// Returns null until an email is set.
		return mUserEmail;
	}
	public void setUserEmail(String email)
	{
		 mUserEmail=email;
	}
		
}
