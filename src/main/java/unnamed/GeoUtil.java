/*
 * Two static string helpers for map requests and display: a minimal query encoding and a
 * heading-to-compass conversion.
 */
package unnamed;

public final class GeoUtil implements MapResources, ActionHandler {
	
	public static String urlEncode(String str) {
		String enc = "";
		for (int i = 0; i < str.length(); i++) {
			char chr = str.charAt(i);
			// Only spaces change, to '+'; every other character, including '&' and '=', is copied
			// as is, so "New York" becomes "New+York".
			switch (chr) {
				case ' ':
					chr = '+';
					break;
			}
			enc = enc + chr;
		}
		return enc;
	}

	/**
	 * @param degree heading in degrees
	 * @return compass direction for the heading
	 */
	public static String compassDirection(double degree) {
		String direction = " N";
		// Shared boundaries go to the earlier branch, so 67.5 gives " NE"; negative headings,
		// those past 360 and NaN all give " N".
		if(degree >=  337.5 || degree <= 22.5)	direction = " N";
		else if (degree >= 22.5 && degree <= 67.5) direction = " NE";
		else if (degree >= 67.5 && degree <= 112.5) direction = " E";
		else if (degree >= 112.5 && degree <= 157.5) direction = " SE";
		else if (degree >= 157.5 && degree <= 202.5) direction = " S";
		else if (degree >= 202.5 && degree <= 247.5) direction = " SW";
		else if (degree >= 247.5 && degree <= 292.5) direction = " W";
		else if (degree >= 292.5 && degree <= 337.5) direction = " NW";
		return direction;					
	}
}
