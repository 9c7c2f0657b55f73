package com.MeltaRa.lists;

/**
 * A row of the scan history table.
 */
public class ScanDBRecordItem extends ListDBRecordItem {
	/** Server link that deletes the whole history, from the last history document. */
	public static String DELETE_ALL_HISTORY_LINK = "";

	public int recordType;
	public boolean favorite;
	public String icon_resid;
	public String resolver_url;
	public String share_text;
	public String share_linkurl;
	public String share_imageurl;
	public String delete_url;

	public ScanDBRecordItem() {
	}
}
