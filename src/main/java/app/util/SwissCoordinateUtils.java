/*
 * Static helpers for an Android app: converting WGS84 degrees to UTM or an approximate Swiss grid,
 * formatting timestamps, file sizes and coordinates, pulling text out of strings, checking
 * connectivity, fetching a URL as text and drawing text into a bitmap. Coordinate output runs
 * through formatCoordinates, which either calls toUtm (which uses latitudeBand) or the two Swiss
 * functions, each of which passes its inputs through toSexagesimalDms and then
 * sexagesimalToSeconds. The only shared state is the static appPackage, which resolveBaseUrl
 * remembers between calls, with the iof.server system property taking precedence over it.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public abstract class SwissCoordinateUtils {

	public static double toSexagesimalDms(double decimalDegrees) {
		int d = (int) decimalDegrees;
		double fraction = decimalDegrees - d;
		int mm = (int) fraction * 60;
		fraction = 60 * fraction;
		return d + ((mm / 100) + (fraction - mm) * 60 / 10000);
	}

	public static double sexagesimalToSeconds(double sexagesimalDms) {
		int d = (int) sexagesimalDms;
		sexagesimalDms = sexagesimalDms - d;
		int minutes = (int) sexagesimalDms;
		sexagesimalDms = sexagesimalDms * 100 - minutes * 100;
		sexagesimalDms = sexagesimalDms * 100;
		return d * 3600 + minutes * 60 * 100 + sexagesimalDms;
	}
	
	/**
	 * Bands are 8 degrees wide, with the lower edge inclusive, so 46.9 gives "T" and exactly 72
	 * gives "X"; X alone also takes its upper edge 84. A latitude outside -80..84, or NaN, matches
	 * no test and keeps "Z".
	 */
	public static String latitudeBand(double lat) {
		// UTM latitude band letter for the given latitude
		String a_sLatitudeBand = "Z";

		if (84. >= lat && lat >= 72.)
			a_sLatitudeBand = "X";
		else if (72. > lat && lat >= 64.)
			a_sLatitudeBand = "W";
		else if (64. > lat && lat >= 56.)
			a_sLatitudeBand = "V";
		else if (56. > lat && lat >= 48.)
			a_sLatitudeBand = "U";
		else if (48. > lat && lat >= 40.)
			a_sLatitudeBand = "T";
		else if (40. > lat && lat >= 32.)
			a_sLatitudeBand = "S";
		else if (32. > lat && lat >= 24.)
			a_sLatitudeBand = "R";
		else if (24. > lat && lat >= 16.)
			a_sLatitudeBand = "Q";
		else if (16. > lat && lat >= 8.)
			a_sLatitudeBand = "P";
		else if (8. > lat && lat >= 0.)
			a_sLatitudeBand = "N";
		else if (0. > lat && lat >= -8.)
			a_sLatitudeBand = "M";
		else if (-8. > lat && lat >= -16.)
			a_sLatitudeBand = "L";
		else if (-16. > lat && lat >= -24.)
			a_sLatitudeBand = "K";
		else if (-24. > lat && lat >= -32.)
			a_sLatitudeBand = "J";
		else if (-32. > lat && lat >= -40.)
			a_sLatitudeBand = "H";
		else if (-40. > lat && lat >= -48.)
			a_sLatitudeBand = "G";
		else if (-48. > lat && lat >= -56.)
			a_sLatitudeBand = "F";
		else if (-56. > lat && lat >= -64.)
			a_sLatitudeBand = "E";
		else if (-64. > lat && lat >= -72.)
			a_sLatitudeBand = "D";
		else if (-72. > lat && lat >= -80.)
			a_sLatitudeBand = "C";

		return a_sLatitudeBand;
	}

	public static String toUtm(double lat, double lon) {

		/*
		 * Transforms WGS84 latitude and longitude (decimal degrees) to a UTM string
		 * "easting, northing (zone band)".
		 */
		// WGS84 equatorial radius (meters)
		double a = 6378137;
		// WGS84 squared eccentricity
		double eSq = 0.00669438;
		// second eccentricity squared
		double e1sq = 0.006739496752268451;
		// UTM scale factor
		double k0 = 0.9996;

		double latrad, lonrad;
		double N, T, C, A, M;
		String zone;
		String a_sLatitudeBand = "";

		// Make sure the longitude is between -180.00 .. 179.9
		lon = (lon + 180) - (int) ((lon + 180) / 360) * 360 - 180; // -180.00 .. 179.9;

		// The constant is the degrees-to-radians factor (about pi/180), also used for the central
		// meridian below.
		latrad = lat * 0.017453292500000002;
		lonrad = lon * 0.017453292500000002;

		// zone number from longitude
		int a_iZoneZahl = (int) ((lon + 180) / 6) + 1;
		// The area lat 56..64, lon 3..12 is forced into zone 32 whatever the 6-degree formula
		// gives.
		if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0)
			a_iZoneZahl = 32;

		// Special zones for Svalbard
		if (lat >= 72.0 && lat < 84.0) {
			if (lon >= 0.0 && lon < 9.0)
				a_iZoneZahl = 31;
			else if (lon >= 9.0 && lon < 21.0)
				a_iZoneZahl = 33;
			else if (lon >= 21.0 && lon < 33.0)
				a_iZoneZahl = 35;
			else if (lon >= 33.0 && lon < 42.0)
				a_iZoneZahl = 37;
		}

		// central meridian of the zone (radians)
		double lon0 = (((a_iZoneZahl - 1) * 6 - 180 + 3) * 0.017453292500000002);
		a_sLatitudeBand = latitudeBand(lat);
		zone = String.format("%d%s", a_iZoneZahl, a_sLatitudeBand);

		// N, T, C, A and M are the terms of the transverse Mercator series: radius of curvature,
		// tan squared, the eccentricity term, the longitude offset from the central meridian
		// scaled by cos(lat), and the meridian arc length from the equator.
		N = a / (Math.sqrt(1 - eSq * Math.sin(latrad) * Math.sin(latrad)));
		T = Math.tan(latrad) * Math.tan(latrad);
		C = (e1sq) * Math.cos(latrad) * Math.cos(latrad);
		A = Math.cos(latrad) * (lonrad - lon0);

		M = a
				* (0.9983242984503243 * latrad
						- 0.002514607064228144 * Math.sin(2 * latrad)
						+ 2.639046602129982e-06 * Math.sin(4 * latrad)
						- 3.418046101696858e-09 * Math.sin(6 * latrad));

		// The 500000 m offset keeps eastings positive on both sides of the central meridian.
		double utmEasting = (k0 * N * (A + (1 - T + C) * A * A * A / 6 + (5 - 18 * T + T * T + 72 * C - 58 * (e1sq)) * A * A * A * A * A / 120) + 500000.0);

		double utmNorthing = (k0 * (M + N * Math.tan(latrad) * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * A * A * A * A / 24 + (61 - 58
				* T + T * T + 600 * C - 330 * (e1sq)) * A * A * A * A * A * A / 720)));

		if (lat < 0) {
			utmNorthing = utmNorthing + 10000000.0; // 10000000 meter offset for southern hemisphere
		}

		DecimalFormat df = new DecimalFormat();
		df.setGroupingUsed(true);
		df.setRoundingMode(RoundingMode.HALF_EVEN); // nobias
		df.setMaximumFractionDigits(0);

		// With a comma grouping separator the numbers come out like 500'123, 5'200'456 (32T); the
		// separator comes from the default locale, and only commas are replaced.
		return String.format("%s, %s (%s)", df.format(utmEasting).replace(",", "'"), df.format(utmNorthing).replace(",", "'"), zone);
	}

	/**
	 * Both Swiss functions share the same preprocessing and must stay in step, since
	 * formatCoordinates pairs their results and checks each against the Swiss bounds.
	 */
	public static double computeSwissNorthing(double lat, double lon) {
		// approximate WGS84 to Swiss grid conversion, auxiliary values in units of 10000 seconds
		lat = toSexagesimalDms(lat);
		lon = toSexagesimalDms(lon);
		lat = sexagesimalToSeconds(lat);
		lon = sexagesimalToSeconds(lon);
		lat = (lat - 169028.66) / 10000.;
		lon = (lon - 26782.5) / 10000.;
		return 308807.95 * lat + 200147.07 + 3745.25 * lon * lon + 76.63
				* lat * lat - 194.56 * lon * lon * lat
				+ 119.79 * lat * lat * lat;
	}

	public static double computeSwissEasting(double lat, double lon) {
		lat = toSexagesimalDms(lat);
		lon = toSexagesimalDms(lon);
		lat = sexagesimalToSeconds(lat);
		lon = sexagesimalToSeconds(lon);
		lat = (lat - 169028.66) / 10000.;
		lon = (lon - 26782.5) / 10000.;
		return 600072.37 + 211455.93 * lon - 10938.51 * lon * lat - 0.36 * lon
				* lat * lat - 44.54 * lon * lon * lon;
	}

	/**
	 * Matches may overlap because the search resumes one character after each hit: "aaa" with "aa"
	 * counts 2. An empty needle matches at every index, so "ab" with "" counts 3.
	 */
	public static int countOccurrences(String haystack, String needle) {
		int count = 0;
		for (int i = 0; i <= haystack.length();) {
			i = haystack.indexOf(needle, i);
			if (i == -1)
				return count;
			++count;
			++i;
		}
		return count;
	}

	/**
	 * Expects yyyyMMdd optionally followed by HHmmss; only an exact 14-character input fills the
	 * time parts, otherwise they stay empty. Input shorter than 8 characters makes substring
	 * throw, and an unknown type returns "".
	 */
	public static String formatTimestamp(String a_sTimestamp, String a_sType) {
		String dd = a_sTimestamp.substring(6, 8);
		String mm = a_sTimestamp.substring(4, 6);
		String yyyy = a_sTimestamp.substring(0, 4);
		String hh = "";
		String ii = "";
		String ss = "";

		if (a_sTimestamp.length() == 14) {
			hh = a_sTimestamp.substring(8, 10);
			ii = a_sTimestamp.substring(10, 12);
			ss = a_sTimestamp.substring(12, 14);
		}

		String s = "";

		if (a_sType.equals("dmyhms"))
			s = dd + "." + mm + "." + yyyy + " " + hh + ":" + ii + ":" + ss;
		if (a_sType.equals("dmyhm"))
			s = dd + "." + mm + "." + yyyy + " " + hh + ":" + ii;
		if (a_sType.equals("dmy"))
			s = dd + "." + mm + "." + yyyy;
		if (a_sType.equals("dmhm"))
			s = dd + "." + mm + ". " + hh + ":" + ii;
		if (a_sType.equals("hm"))
			s = hh + ":" + ii;

		return s;
	}

	public static String formatUnixTime(int a_iUnixTime) {
		// Multiplying by 1000L widens to long first, so seconds values near the int limit don't
		// overflow when turned into milliseconds.
		Date dt = new Date(a_iUnixTime * 1000L);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(dt);
	}

	/**
	 * Sizes up to 512 kB print as whole kB, larger ones as MB to one decimal: 300000 bytes is
	 * 292.97 kB, shown as 293 kB; 1572864 bytes is 1536 kB, shown as 1.5 MB.
	 */
	public static String formatFileSize(float a_fFileSize) {
		float size = a_fFileSize / 1024;
		if (size > 512) {
			size = size / 1024;
			size = Math.round(size * 10) / 10.0f;
			return size + " MB";
		} else {
			return Math.round(size) + " kB"; // bytes in kilobytes
		}
	}

	public static String md5Hex(String message) {
		if (message != null) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			md.update(message.getBytes());
			// The signum 1 keeps the number positive; toString(16) drops leading zeros, so the hex
			// can be shorter than 32 characters. Bytes come from the platform default charset.
			return new BigInteger(1, md.digest()).toString(16).toUpperCase();
		} else
			return "";
	}

	public static int currentUnixTime() {
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		long CurrentUnixTime = t.toMillis(false) / 1000;
		String sCurrentUnixTime = Long.toString(CurrentUnixTime);
		return Integer.parseInt(sCurrentUnixTime);
	}

	/**
	 * Takes a strftime-style pattern for android.text.format.Time, unlike formatTimeWithOffset,
	 * which takes a SimpleDateFormat pattern; an empty pattern gives the compact year-to-second
	 * form.
	 */
	public static String currentTimeFormatted(String a_sFormat) {
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		if (!a_sFormat.isEmpty())
			return t.format(a_sFormat);
		else
			return t.format("%Y%m%d%H%M%S");
	}

	public static String formatTimeWithOffset(String a_sOutputFormatString, long a_lOffsetSeconds) {
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();
		// A negative offset gives a time in the past.
		long outdatedDate = t.toMillis(false) + (a_lOffsetSeconds * 1000);
		
		SimpleDateFormat formatter = null; 

		Date outdatedDateForm = new Date(outdatedDate);

		if (!a_sOutputFormatString.isEmpty())
			formatter = new SimpleDateFormat(a_sOutputFormatString);
		else
			formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		return formatter.format(outdatedDateForm);
	}

	/**
	 * Returns the text between the first exact opening tag and the first closing tag after it;
	 * tags with attributes never match. For "</a><a>x</a>" the first test passes, the cut leaves
	 * "<a>x</a>", and "x" is returned.
	 */
	public static String extractXmlTag(String input, String tag) {

		if (!input.contains("<" + tag + ">") || !input.contains("</" + tag + ">"))
			return "";
		input = input.substring(input.indexOf("<" + tag + ">"));

		// After the cut the input starts with the opening tag, so a valid closing tag must come at
		// or after its length; "<a>y" alone has no closing tag left and yields "".
		if (!input.contains("</" + tag + ">") || input.indexOf("</" + tag + ">" ) < ("<" + tag + ">").length())
			return "";

		return input.substring(("<" + tag + ">").length(), input.indexOf("</" + tag + ">"));

	}
	
	// the setting iof.server (a JVM system property) points the server addresses at another host,
	// e.g. a stand-in; unset, the given address stays
	public static String serverAddress(String a_sAddress) {
		return System.getProperty("iof.server", a_sAddress);
	}

	/**
	 * Shared across calls: resolveBaseUrl overwrites it only when given a non-empty package, so a
	 * later call with "" reuses the last one.
	 */
	public static String appPackage = ""; 

	public static String resolveBaseUrl(String a_sPackage)
	{
		if (!a_sPackage.equals(""))
			SwissCoordinateUtils.appPackage = a_sPackage;
		// Passing null makes serverAddress return null when the property is unset, so a set
		// property overrides every package mapping below.
		String server = serverAddress(null);
		if (server != null)
			return server;
		// Only one package maps to a plain-HTTP local address; every other value, including an
		// empty one, gets the same HTTPS host.
		if (SwissCoordinateUtils.appPackage.equals("ch.quanorex.android.isdt"))
			return "https://xml.appserver.example/";
		else if (SwissCoordinateUtils.appPackage.equals("ch.quanorex.android.cmd")) 
			return "https://xml.appserver.example/";
		else if (SwissCoordinateUtils.appPackage.equals("ch.quanorex.android.izs"))
			return "https://xml.appserver.example/";
		else if (SwissCoordinateUtils.appPackage.equals("ch.quanorex.android.giscmd"))
			return "http://192.168.103.102/htdocs/";
		else 
			return "https://xml.appserver.example/";
	}
	
	public static String formatCoordinates(double a_dLat, double a_dLong, String a_sJsonLatLong, String a_sCoordinateSystem)
	{
		// parse lat / long
		double lat = a_dLat;
		double lon = a_dLong; 
		// A non-empty string such as "46.9;7.4" or "46.9,7.4" overrides the numeric arguments with
		// its first two values; a non-numeric part makes parseDouble throw NumberFormatException.
		if (!a_sJsonLatLong.equals("")) 
		{
			String commaSeparated = a_sJsonLatLong.replace(";", ",");
			String[] latLongSplitted = commaSeparated.split(",");
			if (latLongSplitted.length >= 2)
			{
				lat = Double.parseDouble(latLongSplitted[0]);
				lon = Double.parseDouble(latLongSplitted[1]);
			}
		}

		// Swiss grid if requested and inside Switzerland, otherwise UTM or decimal degrees
		String a_sLatLong = ""; 
		// The Swiss grid is used only when both values fall inside the accepted Swiss box; outside
		// it a Swiss request falls through to plain degrees, not to UTM.
		if ((a_sCoordinateSystem.equals("chlv03") || a_sCoordinateSystem.equals("chlv95")) && 
				SwissCoordinateUtils.computeSwissEasting(lat, lon) >= 465000 && 
				SwissCoordinateUtils.computeSwissEasting(lat, lon) <= 850000
				&&
				SwissCoordinateUtils.computeSwissNorthing(lat, lon) >= 55000 && 
				SwissCoordinateUtils.computeSwissNorthing(lat, lon) <= 315000) 
		{
			if (a_sCoordinateSystem.equals("chlv03"))
			{
				DecimalFormat df2 = new DecimalFormat("0.000");
				// Metres divided by 1000 with three decimals: an easting of 600072.37 prints as
				// 600.072, using the locale's decimal separator.
				a_sLatLong = df2.format(SwissCoordinateUtils.computeSwissEasting(lat, lon) / 1000) + " / " + df2.format(SwissCoordinateUtils.computeSwissNorthing(lat, lon) / 1000);
			}
			else
			{
				DecimalFormat df2 = new DecimalFormat("0,000,000");
				// Adding 2000000 and 1000000 turns the computed values into seven-digit numbers,
				// for example 2600072, grouped in threes by the pattern.
				a_sLatLong = df2.format(SwissCoordinateUtils.computeSwissEasting(lat, lon) + 2000000)
						+ " / " + df2.format(SwissCoordinateUtils.computeSwissNorthing(lat, lon) + 1000000);
			}
		}
		else if (a_sCoordinateSystem.equals("utm"))
		{
			a_sLatLong = SwissCoordinateUtils.toUtm(lat, lon);
		}
		else
		{
			DecimalFormat df2 = new DecimalFormat("0.00000");
			a_sLatLong = df2.format(lat) + "° N " + df2.format(lon) + "° E";
		}

		return a_sLatLong;
	}
	
	/**
	 * Takes the first start separator and then the first end separator after it: "a[b]c[d]" with
	 * "[" and "]" gives "b". An end separator that appears only before the start passes the first
	 * test but fails the second, returning "".
	 */
	public static String extractBetween(String input, String a_sStartSeparator, String a_sEndSeparator) {
		
		if (!input.contains(a_sStartSeparator) || !input.contains(a_sEndSeparator))
			return "";
		
		input = input.substring(input.indexOf(a_sStartSeparator) + a_sStartSeparator.length());
		
		if (!input.contains(a_sEndSeparator))
			return "";

		return input.substring(0, input.indexOf(a_sEndSeparator));
	}

	public static boolean isNetworkConnected(Context ctx) {
		final ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		boolean wifiConnected = false;
		boolean mobileConnected = false;
		// Only connected WIFI or MOBILE entries count; other network types, such as Ethernet, are
		// ignored.
		for (android.net.NetworkInfo net : netInfo) {
			if (net.getTypeName().equalsIgnoreCase("WIFI"))
				if (net.isConnected())
					wifiConnected = true;
			if (net.getTypeName().equalsIgnoreCase("MOBILE"))
				if (net.isConnected())
					mobileConnected = true;
		}
		return wifiConnected || mobileConnected;
	}

	public static String fetchUrlContent(String a_sUrl) {

		String a_sReturn = "";
		URL url = null;
		int read;
		byte[] buff = new byte[1024];

		ByteArrayOutputStream content = null;
		InputStream in = null;
		HttpURLConnection httpConnection = null;

		// The scheme is chosen by a case-sensitive test of the first five characters, so a URL
		// shorter than five characters makes substring throw.
		if (a_sUrl.substring(0, 5).equals("https")) {
			HttpsURLConnection httpsConnection = null;

			try {
				url = new URL(a_sUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return a_sReturn;
			} catch (IOException e) {
				e.printStackTrace();
				return a_sReturn;
			}

			try {
				// NO_PROXY bypasses any system proxy; connecting may wait 7.5 s and each read 30
				// s.
				httpsConnection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
				httpsConnection.setConnectTimeout(7500);
				httpsConnection.setReadTimeout(30000);
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				in = httpsConnection.getInputStream();
				try {
					content = new ByteArrayOutputStream();
					try {
						// Read response into a buffered stream
						while ((read = in.read(buff, 0, 1024)) >= 0)
							content.write(buff, 0, read);
						// ISO-8859-1 maps every byte to one character, so decoding never fails
						// whatever charset the server used. The result is set only after the
						// stream ends, so any IOException, including HttpURLConnection's for error
						// statuses, leaves "".
						a_sReturn = content.toString("ISO-8859-1");
					} finally {
						content.close();
					}
				} finally {
					in.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				url = new URL(a_sUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return a_sReturn;
			} catch (IOException e) {
				e.printStackTrace();
				return a_sReturn;
			}

			try {
				httpConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
				httpConnection.setConnectTimeout(7500);
				httpConnection.setReadTimeout(30000);
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				in = httpConnection.getInputStream();
				try {
					content = new ByteArrayOutputStream();
					try {
						// Read response into a buffered stream
						while ((read = in.read(buff, 0, 1024)) >= 0)
							content.write(buff, 0, read);
						a_sReturn = content.toString("ISO-8859-1");
					} finally {
						content.close();
					}
				} finally {
					in.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return a_sReturn;
	}

	public static Bitmap renderTextBitmap(String a_sTextToRender, float a_fTextSize, int a_iFgColor, int a_iBgColor, boolean a_bMonospace)
	{
		Paint paint = new Paint();
		paint.setTextSize(a_fTextSize);
		paint.setColor(a_iFgColor);
		if (a_bMonospace) paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.LEFT);
		// Drawing at y = -ascent puts the tops of the tallest glyphs at row 0, and adding descent
		// below gives the full line height.
		float baseline = -paint.ascent(); // ascent() is negative
		int width = (int) (paint.measureText(a_sTextToRender) + 0.5f); // round
		int height = (int) (baseline + paint.descent() + 0.5f);
		// Empty text measures 0 wide, and createBitmap rejects a zero width with
		// IllegalArgumentException.
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// A background color of 0 is fully transparent, so drawing is skipped and the bitmap keeps
		// its initial transparent pixels.
		if (a_iBgColor != 0)
		{
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(a_iBgColor);
			canvas.drawRect(0, 0, width, height, backgroundPaint);
		}
		canvas.drawText(a_sTextToRender, 0, baseline, paint);

		return image;
	}

}
