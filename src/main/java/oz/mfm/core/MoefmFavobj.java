/*
 * Plain data holder for one favourite record, with public fields for its ids, the favourited
 * object's type and id, the user id, the favourite type, date and save status; the full
 * constructor fills them, and the empty one leaves them at defaults.
 */
package oz.mfm.core;

/** 
 * 收藏对象实体信息
 */
public class MoefmFavobj {
	public int mfav_id;
	public String mfav_obj_type;
	public String mfav_uid;
	public int mfav_obj_id;
	public String mfav_type;
	public String mfav_date;
	public String msave_status;
	public String mstatus_content;
	
	public MoefmFavobj(int fav_id, String fav_obj_type, String fav_uid, int fav_obj_id, 
			String fav_type, String fav_date, String save_status,String status_content) {
		this.mfav_id = fav_id;
		this.mfav_obj_id = fav_obj_id;
		this.mfav_obj_type = fav_obj_type;
		this.mfav_uid = fav_uid;
		this.mfav_type = fav_type;
		this.mfav_date = fav_date;
		this.msave_status = save_status;
		this.mstatus_content = status_content;
	}
	
	public MoefmFavobj(){
		
	}
}
