/*
 * Maps a numeric command id to a feature name. Ids 1, 5, 6 and 7 have names, and any other id
 * falls back to "DEVICE".
 */
package cn.yf.tecw501.devicemanager;

public class Commands {

	public static String getCmdFeature(int id){
		String feature = "DEVICE";
		switch(id){
		case 5:
			feature = "calllog";
			break;
		case 6:
			feature = "time";
			break;
		case 1:
			feature = "weather";
			break;
		case 7: 
			feature = "battery";
			break;
		}
		return feature;
	}
}
