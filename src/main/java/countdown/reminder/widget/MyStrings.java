package countdown.reminder.widget;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import dalmelix.reminder.services.AlarmJobServices;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Static text and date helpers used when drawing widget content.
 */
public class MyStrings {
	
	/**
	 * Method
	 * Method takes a String
	 * method fills an array with substrings that have length <MaxLength
	 * method cut string only for complete words split via space;
	 * if word in string has length >MaxLength the length of string is equal to this word.
	 * The array length <= MaxStrings
	 */
	public static String[] SplitTextBySpace(String text, int MaxLength, int MaxStrings){

		// Text shorter than MaxLength is returned as one element, unchanged.
		if (text.length()<MaxLength) return new String[]{text};
		
		String[] words=text.split("\\s+");
		
		// Strings must have 2 elements
		if (words.length<2) return new String[]{text};
		
		// local variable define max length already in method
		int MaxLengthLocal=MaxLength;
		
		// local variable define max length already in method if some word has bigger length
		for (String theword : words) {MaxLengthLocal=Math.max(MaxLengthLocal,theword.length());}
		
		LinkedList<String> LineArray=new LinkedList<String>();
		String tempString=new String("");
		
		// Words are packed greedily. Each word is stored with a trailing space, which is cut off
		// when the line is flushed. Example: "aa bb cc" with MaxLength 5 gives "aa bb" and "cc ".
		for(int kolSlov=0; kolSlov<words.length; kolSlov++){
			if (tempString.length()>0 && (tempString.length()+words[kolSlov].length()>MaxLengthLocal)){
				// Lines beyond MaxStrings are dropped, not merged into the last one.
				if (LineArray.size()<MaxStrings) LineArray.add(tempString.substring(0, tempString.length()-1));
				tempString=new String("");
			}
			tempString+=words[kolSlov]+" ";
		}
		if (tempString.length()>0){
			// The last line keeps its trailing space.
			if (LineArray.size()<MaxStrings) LineArray.add(tempString);
			tempString=new String("");
		}
		
		return LineArray.toArray(new String[LineArray.size()]);
	}
	
	/**
	 * Method
	 * Method takes arrays of String
	 * method counts max length of string in array element
	 */
	public static int MaxLengthInStringsArray(String[] strings){
		int Max=0;
		for (String string : strings) Max=Math.max(Max, string.length());
		return Max;
	}	
	
	/**
	 * Method
	 * Method takes arrays of String and a text size.
	 * Returns the pixel width of the longest string in the array at this text size.
	 */
	public static int getWidthOfMaxString(String[] strings, int textSize){
		Paint text=new Paint();
		text.setTextSize(textSize);
		// Measured with the default typeface.
		return (int) text.measureText(ReturnMaxLengthString(strings));
	}
	
	/**
	 * Method
	 * Method takes arrays of String and returns the longest one
	 */
	public static String ReturnMaxLengthString(String[] strings){
		int MaxLength=0; String MaxString="";
		// Strict comparison keeps the first of equal-length strings. An empty array gives "".
		for (String string : strings) if (MaxLength<string.length()){
			MaxLength=string.length(); 
			MaxString=string; 
		}
		return MaxString;
	}
	
	/**
	 * Method
	 * Method takes Long time>0 and convert into Date in locale format.
	 */
	public static String GetLocaleDate(Long timeMillis, Context contText){
		Date date = new Date(timeMillis);
		return DateFormat.getDateFormat(contText).format(date).toString();
	}
	
	public static String GetLocaleDayOfWeek(Long timeMillis, Context contText){
		SimpleDateFormat sdf = null;
		Date date = new Date(timeMillis);
		sdf= new SimpleDateFormat("EEEE", Locale.getDefault());
		return sdf.format(date).toString();
	}
	
	/**
	 * Method
	 * Method takes Long time>0 and convert into Date in locale format.
	 */
	public static String GetLocaleDay(Long timeMillis, Context contText){
		SimpleDateFormat sdf = null;
		Date date = new Date(timeMillis);
		sdf= new SimpleDateFormat("EEEE", Locale.getDefault());
		return sdf.format(date).toString()+", "+DateFormat.getDateFormat(contText).format(date).toString();
	}
	
	/**
	 * Method
	 * Method takes Long time>0 and convert into Time in locale format.
	 */
	public static String GetLocaleTime(Long timeMillis, Context contText){
		Date date = new Date(timeMillis);
		return  DateFormat.getTimeFormat(contText).format(date).toString();
	}
	
	/**
	 * Method
	 * Method takes Long time>0 and convert into DateTime in locale format.
	 */
	public static String getDateTimeStr(long timeMillis, Context contText){
		Date date = new Date(timeMillis);
		return DateFormat.getDateFormat(contText).format(date).toString()+", "+DateFormat.getTimeFormat(contText).format(date).toString();
	}
	
	
	/**
	 * Method
	 * Returns the number of whole days between the two dates (GMT=0 means now),
	 * padded with spaces when it is less than 10.
	 */
	public static String getRaznostDat(long timenow, long GMT, Context contText){
		int raznicaVremeni=0;
		Calendar calendar = Calendar.getInstance();
		// A GMT of 0 means the current day.
		if (GMT!=0) calendar.setTimeInMillis(GMT);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long GMTDay=calendar.getTimeInMillis();

		calendar.setTimeInMillis(timenow);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long eventDay=calendar.getTimeInMillis();

		// Both times are cut to local midnight before dividing by ONE_DAY_MILLIS. The result
		// is an absolute count of whole days, so past and future dates look the same.
		raznicaVremeni=Math.abs((int)(GMTDay/AlarmJobServices.ONE_DAY_MILLIS)-(int)(eventDay/AlarmJobServices.ONE_DAY_MILLIS));
		String nachDist;
		switch (raznicaVremeni){
		default: 
			// Counts under 10 are padded on both sides, so 3 becomes " 3 ".
			nachDist= (raznicaVremeni<10) ? (" "+Integer.toString(raznicaVremeni)+" ") : Integer.toString(raznicaVremeni);
		break;
		}
		return nachDist;
	}
	
	/**
	 * Method
	 * Method takes string str, area
	 * method fill array determine font size that fits the area. Method check all widh and height of the string
	 * return array of [font size, string width, font height] 
	 */
	public static int[] determineMaxTextSizeWithBounds(String str, Rect bounds, Typeface customfont){
		
		// An empty string becomes one space, so the division below never divides by zero.
		if (str.length()==0) str=" ";
		
		// The starting size is the width divided by the character count, e.g. 200 px / 10 chars =
		// 20.
		int autofitTextSize = bounds.width() /str.length();
		
		Paint paint = new Paint();
		
		if (customfont!=null){paint.setTypeface(customfont);}
		
		paint.setTextSize(autofitTextSize);
		
		// width
		while (paint.measureText(str) < bounds.width()) paint.setTextSize(++autofitTextSize);
		while (paint.measureText(str) > bounds.width()) paint.setTextSize(--autofitTextSize);

		
		// height
		Rect boundstest=new Rect();
		
		// Height is checked with "A" only, so descenders are not counted.
		paint.getTextBounds("A",0,1,boundstest);
		while (boundstest.height()>bounds.height()) {paint.setTextSize(--autofitTextSize);paint.getTextBounds("A",0,1,boundstest);}
		
		return new int[]{autofitTextSize, (int) paint.measureText(str), boundstest.height()};
	}
	
	/**
	 * Method
	 * Method takes string str, area
	 * method determines the String length that fits the area width
	 * return array of [String length, string width, font height] 
	 */
	public static int[] determineMaxTextWithBounds(String str, Rect bounds, Typeface customfont, int textsize){
		
		if (str.length()==0) str=" ";
		
		Paint paint = new Paint();
		
		if (customfont!=null){paint.setTypeface(customfont);}
		
		paint.setTextSize(textsize);
		
		// The starting guess is how many "A" characters fit across the width.
		int charsinbounds = (int) (bounds.width() / paint.measureText("A"));
		
		int textLength=Math.min(charsinbounds, str.length());
		
		// width
		while (paint.measureText(str.substring(0, textLength)) < bounds.width() && textLength<str.length()) textLength++;
		while (paint.measureText(str.substring(0, textLength)) > bounds.width()) textLength--;
		
		// height
		Rect boundstest=new Rect();
		paint.getTextBounds("A",0,1,boundstest);
		
		// The second element is the width of the whole string, not of the prefix.
		return new int[]{textLength, (int) paint.measureText(str), boundstest.height()};
	}
	
	/**
	 * Returns only the file name from the "_data" column, or "" when it cannot be read.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String result = null;
		String[] proj = { "_data" };
		CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
		
		// On API 19 the result is always "".
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
			Cursor cursor = null;

			try {
				cursor = loader.loadInBackground();

				if(cursor != null){
					int column_index = cursor.getColumnIndex("_data");
					if (column_index == -1) {
						result = "";
						cursor.close();
					} else {
						cursor.moveToFirst();
						result = cursor.getString(column_index);
						try {
							cursor.close();
						} catch (Exception e2) {
						}
					}
				}
				else {
					result = "";
				}

			} catch (Exception e) {
				result = "";	
				if (cursor != null) cursor.close();
			}
		} else {
			result = "";
		}

		// File.getName strips the directory part.
		return (result == null || result.length() == 0) ? "" : (new File(result)).getName();
	}
	
	

}
