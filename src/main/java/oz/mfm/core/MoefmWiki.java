/*
 * Plain holder for a wiki entry's name, title, type, cover URLs and id.
 */
package oz.mfm.core;

// wiki simple dao
public class MoefmWiki
{
	public String mWikiname;
	public String mWikititle;
	public String mWikitype;
	public String mSmallcover;
	public String mMediuncover;
	public int mWikiid;
}
