/*
 * Record of one song: stream URL, titles, file type, cover URLs, duration and related ids, with
 * its favourite objects for the wiki and sub entries. The int fields stay -1 when the no-argument
 * constructor is used.
 */
package oz.mfm.core;

public class MoefmSong
{
	public String msongurl = null;
	public String msongtitle = null;
	public String msongfiletype = null;
	public String msmallcoverurl = null;
	public String mmediumcoverurl = null;
	public String msongstream_time = null;
	public String mwiki_title=null;
	public int msongstream_len = -1;
	public int mwikiid = -1;
	public int msubid = -1;
	public MoefmFavobj mfav_wiki = null;
	public MoefmFavobj mfav_sub = null;

	/**
	 * The parameter order differs from the field order: title comes first and url third.
	 */
	public MoefmSong(String title, String wiki_title, String url, String filetype, String converurl,
			String mediumconverurl, String time, int len, int wikiid,
			int subid, MoefmFavobj fav_wiki, MoefmFavobj fav_sub)
	{
		msongurl = url;
		msongtitle = title;
		mwiki_title=wiki_title;
		msongfiletype = filetype;
		msmallcoverurl = converurl;
		mmediumcoverurl = mediumconverurl;
		msongstream_len = len;
		msongstream_time = time;
		mwikiid = wikiid;
		msubid = subid;
		mfav_wiki = fav_wiki;
		mfav_sub = fav_sub;
	}
	
	public MoefmSong(){};
}
