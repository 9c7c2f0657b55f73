package com.MeltaRa.lists;

/**
 * A row of the live feed table.
 */
public class LiveFeedDBRecordItem extends ListDBRecordItem {
	public String code_value;
	public String code_btype;
	public String code_type;
	public String code_country;
	public String location;
	public String platform;

	public LiveFeedDBRecordItem() {
	}
}
