// Stand-in for the IDE's debug runtime, which that IDE links into the apps it builds to stream
// their log to the IDE package named. Here it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String idePackage) {
	}
}
