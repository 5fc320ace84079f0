/*
 * Fetches one page of the login user's favourites from the moefou API and appends them to a list
 * the caller supplies. setContainer must be called before load, or load throws
 * MFMNoContainerException. The string given to load is sent as the request, and makeFavobjURL
 * builds that string. load signs the GET with the login user's consumer and turns each favs entry
 * into a MoefmFavobj. It returns how many favourites lie beyond the current page, so a caller can
 * ask for the next page while that number is positive.
 */
package oz.mfm.core.datax;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefmFavobj;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;

/*
 * 收藏列表数据请求封装
 */

public class MoefmFavobjnetx{

	final static String FAVWIKIURL = "http://api.moefou.org/user/favs/wiki.json";
	final static String FAVSUBURL = "http://api.moefou.org/user/favs/sub.json";
	
	List<MoefmFavobj> mContainer = null;
	
	/*
	 * Loads one page of favourites into the container.
	 * @return the number of favourites left after this page, 0 if none
	 */
	public int load(String parameters) 
			throws MFMHttpClientException ,MFMNoContainerException ,MFMDataAnalysisException
	{
		int result = 0;
		
		if(mContainer == null)
		{
			throw new MFMNoContainerException("please set the container for result first!");
		}
		
		CommonsHttpOAuthConsumer consumer = MoefmAppManager.getValidConsumer(MoefmAppManager.getLoginUser());
		String Json = MoefmAppManager.getMoefmAppClient().easyGet(consumer, parameters);

		try {
			JSONObject jroot = new JSONObject(Json);
			JSONObject jobj = jroot.getJSONObject("response").getJSONObject("information");
			int count = Integer.parseInt(jobj.getString("count"));
			int page = Integer.parseInt(jobj.getString("page"));
			int perpage = Integer.parseInt(jobj.getString("perpage"));
			
			// With zero favourites the favs array is not read and the container is left as it was.
			if(0 == count)
			{
				return result;
			}
			
			JSONArray jarr =  jroot.getJSONObject("response").getJSONArray("favs");
			
			for(int i = 0;i<jarr.length();i++)
			{
				jobj = jarr.getJSONObject(i);
				MoefmFavobj fav = new MoefmFavobj();
				fav.mfav_id = Integer.parseInt(jobj.getString("fav_id"));
				fav.mfav_obj_id = Integer.parseInt(jobj.getString("fav_obj_id"));
				fav.mfav_obj_type = jobj.getString("fav_obj_type");
				fav.mfav_type = jobj.getString("fav_type");
				fav.mfav_uid = jobj.getString("fav_uid");
				fav.mfav_date = jobj.getString("fav_date");
				mContainer.add(fav);
			}		
			// For example, count 45, page 2 and perpage 20 leave 5; page 3 would give -15, which
			// is clamped to 0.
			result = count - page*perpage;
			if(result<0)
				result = 0;
			return result;
		} catch (JSONException e) {
			throw new MFMDataAnalysisException(e.getMessage());
		}
		
	}
	
	/*
	 * Builds the favourites URL for wiki or sub favourites.
	 * page and perpage default to 1 and 20 when 0 is passed;
	 * uid is not used.
	 */
	public static String makeFavobjURL(boolean wiki,String uid,String obj_type,String fav_type,
			int page,int perpage)
	{
		String URL = null;
		if(wiki)
		{
			URL = FAVWIKIURL;
		}
		else
		{
			URL = FAVSUBURL;
		}
		URL +='?';
		
		// With wiki true and page and perpage both 0, the result is FAVWIKIURL?page=1&perpage=20,
		// then obj_type and fave_type with the given strings appended without encoding.
		if(page != 0)
		{
			URL += ("page=" + page);
		}
		else
		{
			URL += "page=1";
		}
		
		if(perpage != 0)
		{
			URL += ("&perpage=" + perpage);
		}
		else
		{
			URL += "&perpage=20";
		}
		
		URL += "&obj_type=" + obj_type;
		URL += ("&fave_type=" + fav_type);
		
		return URL;
	}
	
	public void setContainer(List<MoefmFavobj> container)
	{
		mContainer = container;
	}
}
