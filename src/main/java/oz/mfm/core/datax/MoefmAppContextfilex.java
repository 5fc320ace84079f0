/*
 * Stores the last logged-in user id and the radio mode as one JSON object in a private app file,
 * and loads them back into MoefmAppManager. save reads both values from MoefmAppManager, and load
 * passes the stored ones to its setters. Each returns 0 on success and -1 on a missing file, an
 * I/O error or a JSON error, rather than throwing. openfile and closefile do nothing, so neither
 * is needed around load or save.
 */
package oz.mfm.core.datax;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import oz.mfm.core.MoefmAppContext;
import oz.mfm.core.MoefmAppManager;

public class MoefmAppContextfilex implements filex{

	Context mContext = null;
	MoefmAppContext mMoefmAppContext = null;
	
	final static String APPCONTEXTFILE = "MoefmAppContextfile";
	final static String LASTUSERID = "LastUserID";
	final static String RADIOMOD = "RadioMod";
	public MoefmAppContextfilex(Context context,MoefmAppContext MoefmContext)
	{
		mContext = context;
		mMoefmAppContext = MoefmContext;
	}
	@Override
	public boolean openfile(boolean read) {
		return true;
	}

	@Override
	public void closefile() {

	}

	@Override
	public int load() {
		FileInputStream fis = null;
		int result = 0;
		
		try {
			fis = mContext.openFileInput(APPCONTEXTFILE);
			// The text is parsed from this 2048-byte buffer after a single read call fills it.
			byte [] json = new byte[2048];
			fis.read(json, 0, 2048);
			JSONObject Jobj = new JSONObject(new String(json));
			// A file saved with no login user lacks this key, so getString throws, load returns -1
			// and the radio mode is not restored.
			MoefmAppManager.setLastlogUserid(Jobj.getString(LASTUSERID));
			MoefmAppManager.setRadioMod(Integer.parseInt(Jobj.getString(RADIOMOD)));
			fis.close();
			
		} catch (FileNotFoundException e) {
			result = -1;
		} catch (IOException e) {
			result = -1;
		} catch (JSONException e) {
			result = -1;
		} finally {
			// Also closes the file when reading or parsing failed.
			if(fis != null) try { fis.close(); } catch (IOException e) {}
		}
		return result;
	}

	@Override
	public int save() {
		FileOutputStream fos = null;
		int result = 0;
		
		try {
			fos = mContext.openFileOutput(APPCONTEXTFILE, Context.MODE_PRIVATE);
			JSONObject Jobj = new JSONObject();
			// With no login user the id is left out, as on a first start.
			Jobj.put(LASTUSERID, MoefmAppManager.isUserlog() ? MoefmAppManager.getLoginUser().getUserid() : null);
			Jobj.put(RADIOMOD, MoefmAppManager.getRadioMod());
			fos.write(Jobj.toString().getBytes());
			fos.close();
			
		} catch (FileNotFoundException e) {
			result = -1;
		} catch (IOException e) {
			result = -1;
		} catch (JSONException e) {
			result = -1;
		} finally {
			// Also closes the file when writing failed.
			if(fos != null) try { fos.close(); } catch (IOException e) {}
		}
		return result;
	}

}
