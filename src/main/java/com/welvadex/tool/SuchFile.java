/*
 * Path constants for primary external storage and its Android/data folder.
 */
package com.welvadex.tool;

public class SuchFile {
	//外部存储位置
	public static String STORING = "/storage/emulated/0/";
	//软件存储位置
	public static String STORING_DATA = STORING + "Android/data/";
}
