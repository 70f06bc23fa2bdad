/*
 * Collects static helpers for splitting delimited text into lists and key-value maps, padding and
 * formatting strings for display and fixed-width messages, building keys and hashes as Base64
 * text, and converting between Base64 image data and scaled or cropped bitmaps. pairMapByDelim
 * builds on toArrayList, which relies on isEmpty; the other helpers stand alone. makeSha2,
 * makeBitmap and bitmapToString catch their failures, pass them to ExceptionTrace and return "" or
 * null instead of throwing. Output from print, Log and ExceptionTrace depends on the private
 * print_Log flag, which starts false and is never reassigned in the class, so as shown they print
 * nothing.
 */
package com.vp.fido.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;

import com.lumensoft.ks.KSSha2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

public class Utilities {

    /**
     * Position codes for paddingSpace: FRONT puts the padding before the text, and any other
     * value, REAR included, puts it after.
     */
    public static final int FRONT = 0;
    public static final int REAR = 1;
    /**
     * Holds the bitmap last made by makeBitmap(Bitmap, int, int); all callers share it, and each
     * successful call replaces it.
     */
    static Bitmap cardImgBitmap;

    public Utilities() {
        super();
    }

    /**
     * Splits allParam into tokens and cuts each token at its first pairDelim into a key and a
     * value; for example "a=1&b=2" with "&" and "=" gives {a=1, b=2}. When a key appears again,
     * the later token's value replaces the earlier one.
     */
    public static HashMap<String, String> pairMapByDelim(String allParam, String splitDelim, String pairDelim) {
        
        ArrayList<String> tempList = toArrayList(allParam, splitDelim);
        
        final int len = tempList.size();
        HashMap<String, String> resultMap = new HashMap<String, String>(len);
        for ( int i = 0 ; i < len ; i ++ ) {
        
            String tmp = tempList.get(i);
            int pt = tmp.indexOf(pairDelim);
            
            // Tokens with no delimiter (pt == -1) or with one at position 0, such as "=x", are
            // skipped, so no key is empty. The value starts at pt+1, which skips exactly one
            // character, so pairDelim is expected to be a single character.
            if ( pt > 0 ) {
                resultMap.put(tmp.substring(0, pt), tmp.substring(pt+1));
            }
        }
        
        return resultMap;
    }
    
    /**
     * Null, empty or blank text gives an empty list. StringTokenizer treats every character of
     * delim as a separator and drops empty tokens, so "a,,b" with "," gives [a, b].
     */
    public static ArrayList<String> toArrayList(String srcTxt, String delim) {
        
        ArrayList<String> tempList = new ArrayList<String>();
        
        if ( isEmpty(srcTxt) ) {
            return tempList;
        }
        
        StringTokenizer st = new StringTokenizer(srcTxt, delim);

        while (st.hasMoreTokens()) {
           tempList.add( st.nextToken() );
        }
        
        return tempList;
    }

    /**
     * @param str
     *            검증 대상 문자열
     * @return 문자의 null 여부<br>
     *         true : null이거나 비어있다.<br>
     *         false : null이 아니고 글자가 1자라도 있다.
     */
    public static boolean isEmpty(String str) {
        // trim() makes text that holds only whitespace count as empty too.
        if (str == null || "".equals(str.trim())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the text between the first stag and the next etag after it; for example "k=v;x" with
     * "k=" and ";" gives "v". An empty etag, or one not found after stag, returns everything to
     * the end of data, and a missing stag returns "".
     */
    public static String parseKeyValue(String data, String stag, String etag) {
        int start = -1;
        int end = -1;

        start = data.indexOf(stag);
        if (start == -1) {
            return "";
        }
        start += stag.length();
        if ("".equals(etag)) {
            end = data.length();
        } else {
            end = data.indexOf(etag, start);
        }

        if (start == -1 && end == -1) {
            return "";
        }
        if (start > -1 && end == -1) {
            return data.substring(start, data.length());
        }

        return data.substring(start, end);
    }

    /**
     * @param str
     *            바꿀 데이타
     * @param length
     *            컬럼폭
     * @param paddingChar
     *            채울 문자
     * @param position
     *            채울 위치 (FRONT : 앞, 그 외 : 뒤)
     */
    public static String paddingSpace(int str, int length, char paddingChar, int position) {
        return paddingSpace(String.valueOf(str), length, paddingChar, position);
    }

    /**
     * Pads str up to length with paddingChar; for example "7" with 3, '0' and FRONT gives "007". A
     * null str, or one already at least length long, comes back unchanged and is never cut.
     */
    public static String paddingSpace(String str, int length, char paddingChar, int position) {
        if (str != null && str.length() < length) {
            String temp = "";
            int gap = length - str.length();
            for (int i = 0; i < gap; i++) {
                temp += paddingChar;
            }
            if (position == FRONT) {
                temp = temp + str;
            } else {
                temp = str + temp;
            }
            return temp;
        } else {
            return str;
        }
    }

    /**
     * Copies end bytes starting at buf[start], so end is a byte count rather than an index, and
     * decodes them with the MS949 charset. Reading past buf throws ArrayIndexOutOfBoundsException;
     * if the charset is not supported, the error is printed and "" is returned.
     */
    public static String cutStr (byte [] buf, int start, int end) throws ArrayIndexOutOfBoundsException {
        String re_str = "";
        byte [] cStrBuf = null;

        cStrBuf = new byte [end];

        for (int i = 0; i < cStrBuf.length; i++) {
            cStrBuf[i] = buf[start + i];
        }

        try {
            re_str = new String(cStrBuf, "MS949");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return re_str;
    }

    /**
     * Inserts a comma after each character that has a multiple of three characters after it. Every
     * character counts toward the groups of three, and null or empty input gives "".
     */
    public static String makeAmountString(String amount) {
        String result = "";

        if (amount != null && amount.length() > 0) {

            for (int i = 0; i < amount.length(); i++) {

                // j is the number of characters after position i, taken mod 3. For "1234567" at
                // i=0 this is 6 % 3 = 0, so a comma follows the "1", and the same rule at i=3
                // gives "1,234,567". The last character never gets a comma.
                int j = (amount.length() - (i + 1)) % 3;

                //분리
                if ((i != amount.length() - 1) && j == 0) {
                    result += amount.charAt(i);
                    result += ",";
                } else result += amount.charAt(i);
            }

            return result;
        } else {
            return "";
        }

    }

    /**
     * "00" maps to a fixed label; any other value, null included, has the months suffix appended.
     */
    public static String makeMonthString(String month) {
        if ("00".equals(month)) {
            return "일시불";
        } else {
            return month + "개월";
        }
    }

    /**
     * Returns the current time as a decimal count of milliseconds since the epoch.
     */
    public static String makeTimestamp() {
        String timeStamp = Long.toString(System.currentTimeMillis());
        return timeStamp.trim();
    }

    /**
     * Repeats s twice, takes characters 5 to 20 of the result and returns their Base64 encoding. s
     * needs at least 11 characters so that the doubled text reaches index 21; otherwise substring
     * throws. An IOException from Base64Util gives the fixed text "makeSeedKeyError".
     */
    public static String makeSeedKey(String s) {

        String seedKey = null;

        String doubled = s + s;

        String keySource = doubled.substring(5, 21);

        try {
            seedKey = new String(Base64Util.encode(keySource.getBytes()));
        } catch (IOException e) {
            return "makeSeedKeyError";
        }

        return seedKey.trim();
    }

    public static String makeTransKey() {
        Random r = new SecureRandom();

        // 12 random bytes make exactly 16 Base64 characters, each carrying 6 random bits.
        byte[] keyValue = new byte[12];
        r.nextBytes(keyValue);

        return Base64.encodeToString(keyValue, Base64.NO_WRAP);
    }

    /**
     * sha2 함수를 이용하여 데이타를 해시한 후 Base64 문자열로 반환
     *
     * @param src
     * @return
     */
    public static String makeSha2(String src) {

        // Hashes the platform-default bytes of src with KSSha2 and returns the digest as trimmed
        // Base64 text. Any exception, a null src included, gives "".
        try {

            KSSha2 sha2 = new KSSha2();
            byte[] digest = sha2.digest(src.getBytes());

            String encData = "";

            encData = new String(Base64Util.encode(digest)).trim();

            return encData;

        } catch (Exception e) {
            ExceptionTrace(e);

            return "";
        }

    }
    
    /**
     * Decodes the Base64 text into image bytes and then into a Bitmap. decodeByteArray gives null
     * for bytes it cannot read, and any exception, such as one from a null data, also gives null.
     */
    public static Bitmap makeBitmap(String data) {
        Bitmap cardImage;

        try {
            byte[] tempCardImage = Base64Util.decode(data.getBytes());
            cardImage = BitmapFactory.decodeByteArray(tempCardImage, 0, tempCardImage.length);
            return cardImage;
        } catch (Exception e) {
            ExceptionTrace(e);
            return null;
        }
    }
    
	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes the pixels
	 * with inSampleSize set to the smaller of the width and height ratios. For a 1000x800 image
	 * and a 300x300 target, min(1000/300, 800/300) = min(3, 2) = 2, so the result is about
	 * 500x400. Only an IOException is caught, and it gives null.
	 */
	public static Bitmap readImageWithSampling(String data, int targetWidth, int targetHeight) {
        Bitmap orgImage = null;
		try {
	        byte[] tempCardImage = Base64Util.decode(data.getBytes());
	        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        bmOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(tempCardImage, 0, tempCardImage.length, bmOptions);

	        int photoWidth = bmOptions.outWidth;
	        int photoHeight = bmOptions.outHeight;

	        int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
			if (scaleFactor < 1) {
				// 입력한 크기보다 작을경우 return 되는값이 0 or -값으로 변경됨.
				scaleFactor = 1;
			}

	        bmOptions.inJustDecodeBounds = false;
	        bmOptions.inSampleSize = scaleFactor;
	        bmOptions.inPurgeable = true;
	        orgImage = BitmapFactory.decodeByteArray(tempCardImage, 0, tempCardImage.length, bmOptions);
		} catch (IOException e) {
			ExceptionTrace(e);
		}
		
	    return orgImage;
	}
	
	/**
	 * Uses the same two-pass sampling as the String version, but reads from a stream. input must
	 * not be null, and a stream without mark support is wrapped in a BufferedInputStream so it can
	 * be rewound. The stream is never closed here.
	 */
	public static Bitmap readImageWithSampling(InputStream input, int targetWidth, int targetHeight) {
        Bitmap orgImage = null;
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    // This pass reads from the stream to get the size; the stream is marked so that the second
	    // decode below reads the image again from its start.
	    if (!input.markSupported()) {
	    	input = new BufferedInputStream(input);
	    }
	    input.mark(Integer.MAX_VALUE);
	    BitmapFactory.decodeStream(input, null, bmOptions);
	    
	    int photoWidth = bmOptions.outWidth;
	    int photoHeight = bmOptions.outHeight;

	    Utilities.print("downloadISPCardImage photoWidth", photoWidth);
	    Utilities.print("downloadISPCardImage photoHeight", photoHeight);
	    Utilities.print("downloadISPCardImage targetWidth", targetWidth);
	    Utilities.print("downloadISPCardImage targetHeight", targetHeight);

	    int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
		if (scaleFactor < 1) {
			// 입력한 크기보다 작을경우 return 되는값이 0 or -값으로 변경됨.
			scaleFactor = 1;
		}
	    Utilities.print("downloadISPCardImage scaleFactor", scaleFactor);

	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    try {
	    	// If reset fails, the error is only traced, and the second decode reads on from
	    	// wherever the first pass stopped.
	    	input.reset();
	    } catch (IOException e) {
	    	ExceptionTrace(e);
	    }
	    orgImage = BitmapFactory.decodeStream(input, null, bmOptions);

	    return orgImage;
	}
    
    /**
     * Decodes the Base64 image and cuts out its top-left region of width by height. A region
     * larger than the decoded image makes createBitmap throw, which, like a failed decode, ends in
     * null.
     */
    public static Bitmap makeBitmap(String data, int width, int height) {
        Bitmap cardImage;

        try {
            byte[] tempCardImage = Base64Util.decode(data.getBytes());
            cardImage = BitmapFactory.decodeByteArray(tempCardImage, 0, tempCardImage.length);
            return Bitmap.createBitmap(cardImage, 0, 0, width, height);
        } catch (Exception e) {
            ExceptionTrace(e);
            return null;
        }
    }

    /**
     * Scales bitmap to exactly width by height with filtering, so the aspect ratio is not kept,
     * and also stores the result in cardImgBitmap.
     */
    public static Bitmap makeBitmap(Bitmap bitmap, int width, int height) {
        try {

            cardImgBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            return cardImgBitmap;
        } catch (Exception e) {
            ExceptionTrace(e);
            return null;
        }
    }

    /**
     * Encodes the bitmap as PNG, a lossless format for which the quality value of 100 has no
     * effect. A null bitmap ends in null.
     */
    public static String bitmapToString(Bitmap bitmap) {
        String cardImageString;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks in the output.
            cardImageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            return cardImageString;
        } catch (Exception e) {
            ExceptionTrace(e);
            return null;
        }
    }
    
    /**
     * Reads the whole stream as text in the platform default charset and always closes it.
     * readLine strips line endings, so lines are joined with no separator and "a\nb" becomes "ab".
     * A read error returns whatever was read before it.
     */
    public static String streamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
     
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
        	ExceptionTrace(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            	ExceptionTrace(e);
            }
        }
     
        return sb.toString();
    }

    /**
     * Repeats c length times; for example 3 and "*" give "***". A zero or negative length gives
     * "".
     */
    public static String convertText(int length, String c) {
        if (length <= 0) {
            return "";
        }
        String keyStr = "";
        for (int i = 0; i < length; i++) {
            keyStr += c;
        }

        return keyStr;

    }

    /**
     * Repeats c once for each whole size characters in str; for example "abcdef" with size 2 gives
     * three copies. size must not be zero.
     */
    public static String convertText(String str, int size, String c) {
        if (str == null) {
            return "";
        }
        String keyStr = "";
        for (int i = 0; i < str.length() / size; i++) {
            keyStr += c;
        }

        return keyStr;

    }

    /**
     * Trims data and pads it on the right with "_" up to length; for example "ab " with 4 gives
     * "ab__". Longer text is left as it is, and null returns null.
     */
    public static String fillSendData(String data, int length) {
        if (data == null) {
            return data;
        }
        String emptyStr = "_";
        StringBuilder sb = new StringBuilder(data.trim());
        for (int i = sb.length(); i < length; i++) {
            sb.append(emptyStr);
        }

        return sb.toString();
    }

    /**
     * Writes num in decimal, left-padded with zeros to setLen digits. For 42 and 5, the digits are
     * stored in reverse as 2, 4, three zeros fill slots 2 to 4, and reading back from slot 4 gives
     * "00042". A num with more digits than setLen comes back in full, and setLen may be at most
     * 30.
     */
    public static String isLen(int num, int setLen) {
        int[] saveNum = new int[30];
        int cur = 0;
        String re_str = "";

        while(true) {

            saveNum[cur] = (num % 10);
            num /= 10;

            if(num==0) {
                break;
            } else {
                cur++;
            }

        }

        // From here on, cur counts the digits stored rather than pointing at the last one.
        cur++;
        for(int i=cur; i<setLen; i++) {
            saveNum[i] = 0;
            cur++;
        }

        for(int i=cur-1; i>=0; i--) {
            switch (saveNum[i]) {
                case 0: re_str += "0"; break;
                case 1: re_str += "1"; break;
                case 2: re_str += "2"; break;
                case 3: re_str += "3"; break;
                case 4: re_str += "4"; break;
                case 5: re_str += "5"; break;
                case 6: re_str += "6"; break;
                case 7: re_str += "7"; break;
                case 8: re_str += "8"; break;
                case 9: re_str += "9"; break;
            }
        }

        return re_str;
    }
    
    /**
     * Blocks repeated taps: a clickable view is made unclickable at once and clickable again about
     * 1000 ms later. The Handler binds to the calling thread's Looper, so this must run on a
     * thread that has one, normally the main thread. A view that is already unclickable is left
     * alone.
     */
    public static void checkOnClickable(final View view) {
		
		if   (view.isClickable()) {
		    new android.os.Handler().postDelayed(
		        new Runnable() {
		            public void run() {
		                view.setClickable(true);
		            }
		        }, 
		    1000);
		    
		    view.setClickable(false);
		}
	}

    /**
     * 현재 시각에 date 일을 더한 시각이 targetTime 보다 이후인지 확인
     */
    public static boolean checkDateFromNow(long targetTime, int date) {
        // The comparison is strict, so equal times give false. A negative date counts days back,
        // and Calendar handles month and year rollover.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        print("checkDateFromNow currentTime", Long.valueOf(current.getTimeInMillis()));
        current.add(Calendar.DATE, date);
        print("checkDateFromNow currentTime addDate", Long.valueOf(current.getTimeInMillis()));
        print("targetTime", Long.valueOf(targetTime));
        print("checkDateFromNow if before: ", Boolean.valueOf(current.getTimeInMillis() < targetTime));
        print("checkDateFromNow if after: ", Boolean.valueOf(current.getTimeInMillis() > targetTime));
        if (current.getTimeInMillis() > targetTime) {
            return true;
        }
        return false;
    }

    /**
     * While this is false, Log, print and ExceptionTrace all return without output.
     */
    private static boolean print_Log = false;

    /**
     * Writes through Logger.i when logging is on; if that call throws, a second call logs a fixed
     * error text instead.
     */
    public static void Log(String tag, Object log) {
        if(!print_Log) return;

        try {
            Logger.i(tag, String.valueOf(log));
        } catch (Exception e) {
            Logger.i(tag, "Log Error");
        }
    }

    public static void print(String key, String msg) {
        if ( print_Log ) {
            System.out.println(key + " : [" + msg + "]");
        }
    }

    public static void print(String key, int msg) {
        if ( print_Log ) {
            System.out.println(key + " : [" + msg + "]");
        }
    }

    public static void print(String key, Object msg) {
        if ( print_Log ) {
            System.out.println(key + " : [" + msg + "]");
        }
    }

    public static void ExceptionTrace(Exception e) {
        if ( print_Log ) {
            e.printStackTrace();
        }
    }

    public static void ExceptionTrace(NoClassDefFoundError e) {
        if ( print_Log ) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds len characters, each drawn uniformly from the 62 digits and letters by SHA1PRNG. If
	 * that algorithm is unavailable, the error is printed and "" is returned; a negative len makes
	 * StringBuilder throw.
	 */
	public static String randomString(int len)
	{
	    String strSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	    try {
	        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	        StringBuilder sb = new StringBuilder(len);

	        for( int i = 0 ; i < len ; i++ )
	            sb.append(strSet.charAt(random.nextInt(strSet.length())));

	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }

	    return "";
	}
}
