/*
 * Holds the count, page and perpage of the last loaded page so subclasses can build the next paged
 * URL.
 */
package oz.mfm.core.datax;

/*生成下一个分页url的地址
 */
abstract class MoefmPageloadstrategy implements loadstrategy{
	int mcount = 0;
	int mpage = 0;
	int mperpage = 0;
	
	public void setNextloadparam(int count,int page,int perpage)
	{
		mcount = count;
		mpage = page;
		mperpage = perpage;
	}
	
	@Override
	public abstract String buildNextloadURL();

	@Override
	public abstract boolean hasMoretoload();
}
