package com.nordanix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GluUtil
{

   /**
    * These values equal the Android API levels of the named releases. Checks like
    * m_platformVersionI < 5 compare against them.
    */
   public static final int ANDROID_OS_1_0   = 1;
   public static final int ANDROID_OS_1_1   = 2;
   public static final int ANDROID_OS_1_5   = 3;
   public static final int ANDROID_OS_1_6   = 4;
   public static final int ANDROID_OS_2_0   = 5;
   public static final int ANDROID_OS_2_0_1 = 6;
   public static final int ANDROID_OS_2_1   = 7;
   public static final int ANDROID_OS_2_2   = 8;
   public static final int ANDROID_OS_2_3   = 9;
   public static final int ANDROID_OS_2_3_3 = 10;
   public static final int ANDROID_OS_3_0   = 11;

   /**
    * Blend weights run from 0 to 128 (1 << 7).
    */
   public static final int BLEND_SHIFT = 7;
   public static final String LINE_BREAK = "\n";
   public static final int NOTIFICATION_DOWNLOAD_DONE = 1;
   /**
    * π/2 in radians, used for the quarter-circle corners.
    */
   public static final float RAD_90DEG = 1.5707964F;

   //Bit masks named after their binary values.
   public static final char b0000011111000000 = 0x07C0;
   public static final char b00001111         = 0x0F;
   public static final char b0000111111000000 = 0x0FC0;
   public static final char b00111111         = 0x3F;
   public static final char b10000000         = 0x80;
   public static final char b11000000         = 0xC0;
   public static final char b11100000         = 0xE0;


   /***************************************************************************/
   /***************************************************************************/
   /***********  STRING/BYTE ARRAY/INTEGER CONVERSION UTILITIES  **************/
   /***************************************************************************/
   /***************************************************************************/

   /**
    * Convert a String to a byte[] by using a char[] as an intermediate
    * state.  This method is for data being sent over the network.
    *
    * @param  str  An ASCII String to convert to a byte[].
    * @return      A byte[] representing the specified String.
    */
   public static final byte[] stringToByteArray(String str)
   {
      return charArrayToByteArray(str.toCharArray());
   }


   /**
    * Convert a char[] to a byte[] without null terminating the byte[].  This
    * method is for data being sent over the network.
    *
    * @param  ca  A char[] to be converted to a byte[].  Each char will be cast
    *             to a byte.
    * @return     A byte[] representing the char[].
    */
   public static final byte[] charArrayToByteArray(char[] ca)
   {
      return charArrayToByteArray(ca, false);
   }


   /**
    * Convert a char[] to a byte[], optionally null terminating the byte[].
    * This method is for data being sent over the network.
    *
    * @param ca            A char[] to be converted to a byte[].  Each char
    *                      will be cast to a byte.
    * @param nullTerminate Flag determining if a null byte ('\0') should be
    *                      added to the end of the returned byte[].
    * @return              A byte[] representing the char[].
    */
   public static final byte[] charArrayToByteArray(char[] ca, boolean nullTerminate)
   {
      byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
      for (int i = 0; i < ca.length; i++)
      {
         // The cast keeps only the low 8 bits of each char. For example, 'é' (0xE9) becomes the
         // byte -23.
         ba[i] = (byte) ca[i];
      }

      if (nullTerminate)
      {
         ba[ca.length] = 0;
      }

      return ba;
   }


   /**
    * Convert a byte[] to a boolean[].  This method is for data being sent
    * over the network.
    *
    * @param baSrc The source byte[].
    * @return      A boolean[] representing the source byte[].
    */
   public static final boolean[] byteArrayToBooleanArray(byte[] baSrc)
   {
      boolean[] baDst = new boolean[baSrc.length];

      for (int i = 0; i < baDst.length; i++)
      {
         // Only positive bytes count as true, so negative bytes give false.
         baDst[i] = baSrc[i] > 0;
      }

      return baDst;
   }


   /**
    * Given an int, also known as DWORD by epic coders of yore, return a String
    * representing that hex value in the format "0x%08X".  An int will always
    * only ever need 8 hex characters, so the String returned will always
    * contain exactly 8 hex characters with leading zeros.
    *
    * @param  i An int to convert to a hex String.
    * @return   A String representation of the hex value of the specified int.
    */
   public static String getIntHexNice(int i)
   {
      // Pads to 8 lowercase hex digits. For example, 255 gives "0x000000ff" and -1 gives
      // "0xffffffff".
      String rtn = Integer.toHexString(i);
      while (rtn.length() < 8)
      {
         rtn = "0" + rtn;
      }
      return "0x" + rtn;
   }


   /**
    * Return the single character (String format) correlating to the
    * single-digit hex value handed in as an int.  The parameter should be a
    * value from 0 to f.
    *
    * @param  i A single digit hex value as an int.
    * @return   A String containing the character correlating to the single
    *           digit hex value handed in.
    */
   public static String getMiniHexValue(int i)
   {
      // Digits above 9 map to uppercase 'A' to 'F'. Values outside 0 to 15 give characters that
      // are not hex digits.
      return "" + (char) (i <= 9 ? i + '0' : i - 10 + 'A');
   }


   /**
    * Return the two character (String format) representing the hex value of
    * the byte handed in.  The byte parameter should be a value from 0 to ff
    * in unsigned notation, or from 0 to 7f and -128 to -1 in signed notation.
    *
    * @param  b The byte to be returned as a hex value (2 chars).
    * @return   A String containing two characters representing the hex value
    *           of the byte.
    */
   public static String getHexValue(byte b)
   {
      // A negative byte is moved into 0..255 before splitting into nibbles. For example, -1
      // becomes 255, which gives "FF".
      int i = b < 0 ? b + 256 : b;
      return getMiniHexValue(i >> 4) + getMiniHexValue(i & 0xF);
   }


   /**
    * Return the byte handed to the method as a nice-looking single character.
    * If the byte falls within the normal printable range then the method
    * returns the character correlating to the byte.  Otherwise a dot ('.') is
    * returned.
    *
    * @param  b The byte to be returned as a single printable character.
    * @return   A String containing a single character representing the byte.
    */
   public static String getPrintableChar(byte b)
   {
      return b >= 32 && b <= 127 ? ("" + (char) b) : ".";
   }


   /**
    * Method to simply split a String into a Vector of Strings for each of the
    * Strings split up by a delimiter String.  Similar to PHP explode().
    *
    * @param  text   The String to operate on.
    * @param  delim  The delimiter String.
    * @return        A Vector of values split up from the String.
    */
   public static Vector<String> simpleTokenizer(String text, String delim)
   {
      return simpleTokenizer(text, delim, null);
   }


   /**
    * Method to simply split a String into a Vector of Strings for each of the
    * Strings split up by a delimiter String.  Similar to PHP explode().
    * Same as simpleTokenizer() but allows you to specify a Vector
    * to use.
    *
    * @param  text   The String to operate on.
    * @param  delim  The delimiter String.
    * @param  v      The Vector to put the results into.  If not specified,
    *                The method simply creates a new Vector.
    * @return        Returns the same Vector v returned after manipulation.
    */
   public static Vector<String> simpleTokenizer(String text, String delim, Vector<String> v)
   {
      if (v == null)
      {
         v = new Vector<String>();
      }

      // i starts at -delim.length() so that the first search begins at index 0.
      int i = -delim.length();
      int last = 0;
      while ((i = text.indexOf(delim, i + delim.length())) != -1)
      {
         v.addElement(text.substring(last, i));
         last = i + delim.length();
      }
      // The text after the last delimiter is always added. So "a,,b" gives "a", "", "b", "" gives
      // a single "", and a trailing delimiter gives an empty last element.
      v.addElement(text.substring(last));
      return v;
   }


   /**
    * Return a String, nicely formatted with comma seperators, containing the
    * number specified.  For this method, i = 1000000 will return the value
    * "1,000,000".
    *
    * @param  i The integer to format into a String.
    * @return   A String containing the formatted number.
    */
   public static String getBytesStringNice(long i)
   {
      return getBytesStringNice((int)i);
   }


   /**
    * Return a String, nicely formatted with comma seperators, containing the
    * number specified.  For this method, i = 1000000 will return the value
    * "1,000,000".
    *
    * @param  i The integer to format into a String.
    * @return   A String containing the formatted number.
    */
   public static String getBytesStringNice(int i)
   {
      String a = "" + i;
      String b = a;

      // Handles up to two separators. For example, 1234567 gives "1,234,567" and 1234 gives
      // "1,234".
      if (a.length() > 6)
      {
         a = a.substring(0, a.length() - 6);
         a += ",";
         a += b.substring(b.length() - 6, b.length() - 3);
         a += ",";
         a += b.substring(b.length() - 3);
      }
      else
      if (a.length() > 3)
      {
         a = a.substring(0, a.length() - 3);
         a += ",";
         a += b.substring(b.length() - 3);
      }

      return a;
   }


   /**
    * Return a user friendly String in the format "xxxKB" where xxx is the
    * size in kilobytes of the number of bytes passed in.  For example, a
    * value of 1024 passed in would result in the String "1KB" returned.
    *
    * @param  bytes The number of bytes to format in kilobytes.
    * @return       A String containing the formatted kilobyte representation.
    */
   public static String getKilobyteString(long bytes)
   {
      return getKilobyteString((int)bytes);
   }


   /**
    * Return a user friendly String in the format "xxxKB" where xxx is the
    * size in kilobytes of the number of bytes passed in.  For example, a
    * value of 1024 passed in would result in the String "1KB" returned.
    *
    * @param  bytes The number of bytes to format in kilobytes.
    * @return       A String containing the formatted kilobyte representation.
    */
   public static String getKilobyteString(int bytes)
   {
      // Divides by 1024 with the remainder dropped. For example, 1500 gives "1KB".
      return getBytesStringNice(bytes >> 10) + "KB";
   }


   /**
    * Return a user friendly String in the format "xxxMB" where xxx is the
    * size in megabytes of the number of bytes passed in.  For example, a
    * value of 1024^2 (1MB) passed in would result in the String "1MB" returned.
    *
    * @param  bytes The number of bytes to format in megabytes.
    * @return       A String containing the formatted megabyte representation.
    */
   public static String getMegabyteString(long bytes)
   {
      return getMegabyteString((int)bytes);
   }


   /**
    * Return a user friendly String in the format "xxxMB" where xxx is the
    * size in megabytes of the number of bytes passed in.  For example, a
    * value of 1024^2 (1MB) passed in would result in the String "1MB" returned.
    *
    * @param  bytes The number of bytes to format in megabytes.
    * @return       A String containing the formatted megabyte representation.
    */
   public static String getMegabyteString(int bytes)
   {
      // Divides by 1048576 with the remainder dropped. For example, 3000000 gives "2MB".
      return (bytes >> 20) + "MB";
   }


   /**
    * Replace all instances of old value with the new value.
    *
    * @param  text The String to perform the replacement.
    * @param  oldStr The String to replace.
    * @param  newStr The new String.
    * @return  The text with all instances of oldStr replaced by newStr.
    */
   public static String replaceAllNotRegex(String text, String oldStr, String newStr)
   {
      int lastPos = 0;
      while ((lastPos = text.indexOf(oldStr, lastPos)) != -1)
      {
         text = text.substring(0, lastPos) + newStr + text.substring(lastPos + oldStr.length());
         lastPos += newStr.length();
      }
      return text;
   }


   /**
    * Returns a string which occurs before the first null byte in the given
    * array.  If there is no null then the whole string is taken.
    *
    * @param original The array.
    * @return The string before the first null.
    */
   public static String nativeBAToString(byte[] original)
   {
      // Stops at the first 0 byte, or at the array end if there is none.
      int idx = 0;
      while (idx < original.length && original[idx] != 0) idx++;
      char[] result = new char[idx];
      for (int i = 0; i < result.length; i++)
      {
         result[i] = (char) original[i];
      }
      return new String(result);
   }


   public static String[] parseURLParamsAsStringArray(String params)
   {
      String[] ret;
      try
      {
         Vector<String> v = simpleTokenizer(params, ",");
         ret = new String[v.size() << 1];
         for (int i = 0; i < v.size(); i++)
         {
            // Only the first '=' splits key from value, so any later '=' stays in the value. An
            // entry with no '=' makes indexOf return -1 and substring throw, so the whole result
            // becomes an empty array. An empty params string also ends up that way.
            String key = v.elementAt(i).substring(0, v.elementAt(i).indexOf('='));
            String value = v.elementAt(i).substring(v.elementAt(i).indexOf('=') + 1);

            // Keys go at even indexes and values at the odd index right after them. For example,
            // "A=1,B=2" gives {"A","1","B","2"}.
            ret[(i << 1)] = key;
            ret[(i << 1) | 1] = value;
         }
      }
      catch (Exception ex)
      {
         Debug.log("Error parsing URL params: " + params, ex);
         ret = new String[0];
      }
      return ret;
   }


   /**
    * Simply takes an input of params in the form "KEY=VALUE,KEY2=VALUE2" and
    * converts them to a Hashtable.  The keys and values will never contain "=", ",",
    * or "&" so no encoding or decoding needs to be done.
    *
    * If ANY exception thrown, blow it off and return an empty Hashtable.
    *
    * @param params The input string.
    * @return The Hashtable.
    */
   public static Hashtable<String, String> parseURLParamsAsHashtable(String params)
   {
      String[] parsed = parseURLParamsAsStringArray(params);
      Hashtable<String, String> ht = new Hashtable<String, String>();

      // This relies on parsed always having an even length, which parseURLParamsAsStringArray()
      // guarantees. For a repeated key, the later value replaces the earlier one.
      for (int i = 0; i < parsed.length; i += 2)
      {
         ht.put(parsed[i], parsed[i + 1]);
      }

      return ht;
   }


   /**
    * Simply takes an input of params in the form "KEY=VALUE,KEY2=VALUE2" and
    * converts them to a Bundle.  The keys and values will never contain "=", ",",
    * or "&" so no encoding or decoding needs to be done.
    *
    * If ANY exception thrown, blow it off and return an empty Bundle.
    *
    * @param params The input string.
    * @return The Bundle.
    */
   public static Bundle parseURLParamsAsBundle(String params)
   {
      String[] parsed = parseURLParamsAsStringArray(params);
      Bundle b = new Bundle();

      for (int i = 0; i < parsed.length; i += 2)
      {
         b.putString(parsed[i], parsed[i + 1]);
      }

      return b;
   }


   /**
    * Method to return a nice user-friendly String version of a String object.
    * If the String reference is null, the method simply returns "null".
    * Otherwise, the method returns the actual String.  This method is used
    * whenever a String passed into the method may be null, especially for
    * outputting the String as text--e.g. in a graphics.drawString() method.
    *
    * If the String passed is a literal "null", the method may return "null"
    * due to inconclusive results.  In other words, don't try anything funny.
    *
    * @param str The String to operate on.
    * @return The actual String value or "null" if the String was null.
    */
   public static String safeString(String str)
   {
      return str == null ? "null" : str;
   }


   /**
    * Method to return a boolean if if a String is null.  Accounts for "null".
    *
    * @param str The String object to evaluate.
    * @return Boolean value determining if the String is "null".
    */
   public static boolean safeStringNullCheck(String str)
   {
      // True both for null and for the literal text "null".
      return str == null ? true : str.equals("null");
   }


   /**
    * Method to return the decimal point part of the String only.
    * When you hand in "$1.59", the method returns "1.59".
    *
    * Sucks if there is more than one \. or weird ascii characters.
    * Also doesn't handle negatives.
    *
    * @param str The String with a number inside it to strip out.
    * @return A String containing the number and decmial point.
    */
   public static String stripCurrency(String str)
   {
      String ret = "";
      char[] carr = str.toCharArray();
      for (int i = 0; i < carr.length; i++)
      {
         // Keeps only digits and dots. For example, "$1,299.00" gives "1299.00".
         if (carr[i] == '.' || (carr[i] >= '0' && carr[i] <= '9'))
            ret += carr[i];
      }
      return ret;
   }


   /**
    * Return a nice String representation of a Vector of Strings.
    *
    * @param v The Vector to parse
    * @return A formatted String.
    */
   public static String stringVectorToPrintableList(Vector<String> v)
   {
      String ret = "";
      for (int i = 0; i < v.size(); i++)
         ret += (i > 0 ? ", " : "") + v.elementAt(i);
      return ret;
   }


   /**
    * Return the "main" version string of the game, ex: "1.0.0".  If the
    * version string has any more data, suffix, etc, it is omitted.
    *
    * @return The main version string of the game.
    */
   public static String grabVersionString() throws Exception
   {
      String fullString = GameLet.instance
                                 .getPackageManager()
                                 .getPackageInfo(GameLet.instance.getPackageName(), -1)
                                 .versionName;
      Debug.log("Base version string: " + fullString);

      if (fullString.length() == 0)
      {
         return "";
      }
      else
      {
         char[] ca = fullString.toCharArray();

         int pos = 0;
         // Keeps the leading run of digits and dots. For example, "1.2.3b" gives "1.2.3", and a
         // version starting with a letter gives "".
         while (pos < ca.length && (ca[pos] == '.' || (ca[pos] >= '0' && ca[pos] <= '9')))
         {
            pos++;
         }

         return pos == 0 ? "" : fullString.substring(0, pos);
      }
   }


   /**
    * Return a shortened version of a String, truncated to "shortenedLength"
    * characters, if applicable.  For example, the string value "example"
    * with shortenedLength=4 would return "exam".
    *
    * @param str The String to truncate.
    * @param shortenedLength The length to chop off the name.
    * @return The truncated String.
    */
   public static String safeStringTruncate(String str, int shortenedLength)
   {
      return str.length() <= shortenedLength ? str : str.substring(0, shortenedLength);
   }


   /**
    * This method converts a String to a byte[] of the UTF-8 encoding of the
    * String.  This is useful for if the String is in Chinese, Russian, or any
    * language with funky character encoding.
    *
    * The resulting byte[] can NOT be packed in String form!
    *
    * The value nullTerminate can be used when talking with the native layer.
    *
    * @param utf16Str The String object to convert.
    * @param nullTerminate A boolean determining if the byte[] should end with a null (i.e. 0 byte).
    * @return A byte[] of the UTF-8 character encoding.
    */
   public static byte[] utf16ToUtf8(String utf16Str, boolean nullTerminate)
   {
      char[] src = utf16Str.toCharArray();

      char tmp;
      int len, i, j;

      // First pass: count how many UTF-8 bytes the string needs. Chars 0x80 to 0x7FF take 2 bytes,
      // chars 0 to 0x7F take 1, and everything else takes 3. For example, "aé€" needs 1 + 2 + 3 =
      // 6 bytes.
      for (i = 0, len = 0; i < src.length; i++, len++) {
         tmp = src[i];
         if (tmp >= 0x0080 && tmp <= 0x07FF) {
            len++;
         } else if (tmp < 0x0800 && tmp >= 0x0000) {
            ;
         } else {
            len += 2;
         }
      }

      // dst holds one encoded byte per char. charArrayToByteArray() later cuts each char down to
      // its low 8 bits, which is all that each encoded byte uses.
      char[] dst = new char[len];

      for (i = 0, j = 0; i < len; i++, j++) {
         tmp = src[j];
         if (tmp >= 0x0080 && tmp <= 0x07FF) {
            // Two-byte form: the lead byte is 110xxxxx with the top 5 bits, and the next byte is
            // 10xxxxxx with the low 6 bits. For example, é (0xE9) becomes C3 A9.
            dst[i] = (char) (0xC0 | tmp >> 6);
            if (++i >= len) {
               break;
            }
            dst[i] = (char) (0x80 | (tmp & 0x3F));
         } else if (tmp < 0x0800 && tmp >= 0x0000) {
            dst[i] = tmp;
            // A 0 char stops encoding at that point. Any dst slots still unfilled after it stay 0.
            if (tmp == 0x0000) {
               break;
            }
         } else {
            // Three-byte form: the lead byte is 1110xxxx, followed by two 10xxxxxx bytes. For
            // example, € (0x20AC) becomes E2 82 AC.
            dst[i] = (char) (0xE0 | (tmp >> 12));
            if (++i >= len) {
               break;
            }
            dst[i] = (char) (0x80 | ((tmp >> 6) & 0x3F));
            if (++i >= len) {
               break;
            }
            dst[i] = (char) (0x80 | (tmp & 0x3F));
         }
      }

      return charArrayToByteArray(dst, nullTerminate);
   }


   /**
    * Return the sum of a float array.
    *
    * @param arr The array.
    * @return The sum.
    */
   public static float sumFloatArray(float[] arr)
   {
      float res = 0;
      for (int i = 0; i < arr.length; i++) res += arr[i];
      return res;
   }


   /**
    * Return the sum of a int array.
    *
    * @param arr The array.
    * @return The sum.
    */
   public static int sumIntArray(int[] arr)
   {
      int res = 0;
      for (int i = 0; i < arr.length; i++) res += arr[i];
      return res;
   }


   /**
    * Return a fixed point int of a floating point value.
    *
    * @param f The float to convert.
    * @return The fixed-precision int.
    */
   public static int floatToFixed(float f)
   {
      // 16.16 fixed point. For example, 1.5 gives 98304, and fixedToFloat(98304) gives 1.5 back.
      return (int) (f * 0x10000);
   }


   /**
    * Return a floating point value of a fixed point int.
    *
    * @param i The fixed-precision int to convert.
    * @return The float.
    */
   public static float fixedToFloat (int i)
   {
      return (float) i / 0x10000;
   }


   /**
    * Zero out all bytes in the thing.
    *
    * @param arr The byte array to zero.
    */
   public static void zero(byte[] arr)
   {
      for (int i = 0; i < arr.length; i++)
      {
         arr[i] = 0;
      }
   }


   /**
    * Safe parse an int, return 0 if ANY problems (like null).
    *
    * @param str The String with the int.
    * @return The int parsed.
    */
   public static int safeParseInt(String str)
   {
      int i = 0;
      try
      {
         // Any parse failure, including null or text that does not fit in an int, gives 0.
         i = Integer.parseInt(str);
      }
      catch (Exception ex)
      {}
      return i;
   }


   /**
    * Method to pass into File object/creation creation functions so I don't
    * have to worry if the filepath has an "ender" ('/') or not.
    *
    * @param sFileDir The file directory name (e.g. "/sdcard/")
    * @return The file directory name stripped of any TRAILING enders.
    */
   public static final String filePathNoEnder(String sFileDir)
   {
      // null or "" becomes ".". Only one trailing '/' is removed, so "/" also becomes ".".
      if (sFileDir == null || sFileDir.equals(""))
         return ".";
      else
      if (sFileDir.endsWith("/"))
         sFileDir = sFileDir.substring(0, sFileDir.length() - 1);
      if (sFileDir == null || sFileDir.equals(""))
         return ".";
      else
         return sFileDir;
   }


   public static final String filePathWithEnder(String sFileDir)
   {
      return filePathNoEnder(sFileDir) + "/";
   }


   /**
    * A function to read a line from a FileReader.  A return value of null means
    * the end of the file was reached with no more text.
    *
    * @param fr The FileReader.
    * @return The line of text.
    */
   public static String readLine(FileReader fr) throws Exception
   {
      StringBuffer sb = new StringBuffer("");
      char c;
      while (true)
      {
         int ic = fr.read();
         if (ic == -1)
         {
            // The final line is returned even without a trailing '\n'. null means end of file with
            // no text left. The trim removes a '\r' left over from "\r\n" endings.
            return sb.toString().equals("") ? null : sb.toString().trim();
         }
         if ((c = (char) ic) == '\n')
         {
            break;
         }
         else
         {
            sb.append(c);
         }
      }
      return sb.toString().trim();
   }


   /**
    * Given a filename including path information, return just the relative
    * filename information.  e.g. "/bleh/blah/fart.dat" -> "fart.dat"
    *
    * @param rawFilename The filename including path information.
    * @return Just the relative filename.
    */
   public static String getRelativeFilename(String rawFilename)
   {
      String fixedFilename = GluUtil.filePathNoEnder(rawFilename);  //To deal with directories ending with slashes.
      // Stripping the trailing slash first means "/a/b/" gives "b".
      return fixedFilename.lastIndexOf('/') == -1 ? fixedFilename : fixedFilename.substring(fixedFilename.lastIndexOf('/') + 1);
   }


   /**
    * Return just the directory, ending with a /, minus the relative filename
    * information.  e.g. "/bleh/blah/fart.dat" -> "/bleh/blah/" and "fart.dat" -> "/"
    *
    * @param rawFilename The filename including path information.
    * @return Just the directory.
    */
   public static String getFileDirectoryWithEnder(String rawFilename)
   {
      String fixedFilename = GluUtil.filePathNoEnder(rawFilename);  //To deal with directories ending with slashes.
      // A name with no '/' gives "/". For example, "/a/b/c.dat" gives "/a/b/".
      return fixedFilename.lastIndexOf('/') == -1 ? "/" : fixedFilename.substring(0, fixedFilename.lastIndexOf('/') + 1);
   }


   public static boolean copyFile(File oldFile, File newFile)
   {
      Debug.log("Copying " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
      // Both streams are closed even when a read or write throws.
      try (FileInputStream fis = new FileInputStream(oldFile);
           FileOutputStream fos = new FileOutputStream(newFile, false))
      {
         int i;
         while ((i = fis.read()) != -1) { fos.write((byte) i); }

         // Success means the target exists and has the same length as the source. The copy goes
         // one byte at a time.
         return (newFile.exists() && oldFile.length() == newFile.length());
      }
      catch (Exception ex)
      {
         Debug.log("Warning: Cannot copy " + getRelativeFilename(oldFile.getAbsolutePath()) + ": " + ex);
         return false;
      }
   }


   public static File saveTextFileToNative(Vector<String> fileContents, String desiredName)
   {
      File ret = getNativeFilePointer(desiredName);
      // The writer is closed even when a write throws.
      try (FileWriter fw = new FileWriter(ret, false))
      {
         for (int i = 0; i < fileContents.size(); i++)
         {
            fw.write(fileContents.elementAt(i) + "\n");
         }
      }
      catch (Exception ex)
      {
         Debug.log("Error: Could not save native file " + desiredName, ex);
      }
      return ret;
   }


   public static File getNativeFilePointer(String name)
   {
      return new File(getLocalSaveDirectory() + name);
   }


   /**
    * Recursive remove of a directory's contents.  Try not to shoot yourself with this one.
    *
    * @param dir
    */
   public static void rmrf(File dir)
   {
      if (dir.isDirectory())
      {
         // Children are deleted before their parent, so each directory is empty when delete()
         // runs. The dir passed in is emptied but not deleted. listFiles returns null for a
         // directory that cannot be read, and nothing is deleted then.
         File[] files = dir.listFiles();
         for (int i = 0; files != null && i < files.length; i++)
         {
            boolean bRecurse = files[i].isDirectory();
            if (bRecurse)
            {
               rmrf(files[i]);
            }
            if (files[i].delete())
            {
               Debug.log("Deleted " + (bRecurse ? "directory" : "file") + " successfully: " + files[i].getAbsolutePath());
            }
            else
            {
               Debug.log("!!!CANNOT DELETE " + (bRecurse ? "DIRECTORY" : "FILE") + "!!!: " + files[i].getAbsolutePath());
            }
         }
      }
   }


   /**
    * Return the extension of a filename.  If the filename has no extension,
    * null is returned.
    *
    * @param filename The filename to parse.
    * @return The extension without the period, or null if none.
    */
   public static String getFileExtension(String filename)
   {
      // The last '.' decides the extension. For example, "x.tar.gz" gives "gz".
      return filename.lastIndexOf(".") == -1 ? null : filename.substring(filename.lastIndexOf(".") + 1);
   }


   /**
    * Copy a file from a native resource from the APK to the flash savedir.
    *
    * @param id The raw resource id.
    * @param filename The filename to save it as in the local save directory.
    */
   public static void copyRawResourceToNative(int id, String filename)
   {
      try
      {
         Debug.log("Copying raw resource: " + getIntHexNice(id) + "   to " + filename);

         File nativePropertiesFile = getNativeFilePointer(filename);
         // Both streams are closed even when a read or write throws.
         try (InputStream is = GameLet.instance.getResources().openRawResource(id);
              FileOutputStream fos = new FileOutputStream(nativePropertiesFile, false))
         {
            int c;
            while ((c = is.read()) != -1)
            {
               fos.write((byte) c);
            }
         }
      }
      catch (Exception ex)
      {
         Debug.log("Error: Could not copy file: " + filename, ex);
      }
   }


   /**
    * Write an int to a FileOutputStream in 4 bytes, big-endian.
    *
    * NOTE: Chances are this method is only valid for 32-bit ints.
    *       Fix shifts to do 64-bit properly if you must.
    *
    * @param fos The FileOutputStream
    * @param i The integer to write.
    */
   public static void writeInt(FileOutputStream fos, int i) throws Exception
   {
      fos.write((i >> 24) & 0xFF);
      fos.write((i >> 16) & 0xFF);
      fos.write((i >> 8) & 0xFF);
      fos.write(i & 0xFF);
   }


   /**
    * Read an int from a FileInputStream in 4 bytes, as written by writeInt().
    *
    * @param fis The FileInputStream
    * @return The integer read.
    */
   public static int readInt(FileInputStream fis) throws Exception
   {
      // The four reads run left to right, so the first byte read goes to the high bits. This
      // matches writeInt().
      return fis.read() << 24 | fis.read() << 16 | fis.read() << 8 | fis.read();
   }


   /**
    * Write a boolean to a FileOutputStream in 1 byte.
    *
    * @param fos The FileOutputStream
    * @param b The boolean to write.
    */
   public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception
   {
      fos.write(b ? 1 : 0);
   }


   /**
    * Read a boolean from a FileInputStream in 1 byte, as written by
    * writeBoolean().
    *
    * @param fis The FileInputStream
    * @return The boolean read.
    */
   public static boolean readBoolean(FileInputStream fis) throws Exception
   {
      return fis.read() == 1;
   }


   /**
    * Write a byte[] to a FileOutputStream.
    *
    * @param fos The FileOutputStream
    * @param ba The byte[] to write.
    */
   public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception
   {
      fos.write(ba);
   }


   /**
    * Read a byte[] from a FileInputStream.
    *
    * @param fis The FileInputStream
    * @param ba The byte[] to read into.
    */
   public static void readByteArray(FileInputStream fis, byte[] ba) throws Exception
   {
      fis.read(ba);
   }


   /**
    * Write a String to a FileOutputStream as little-endian two byte chars,
    * followed by a two byte null terminator.
    *
    * @param fos The FileOutputStream
    * @param s The String to write.
    */
   public static void writeString(FileOutputStream fos, String s) throws Exception
   {
      // Chars are stored low byte first, two bytes each. This is the opposite order to writeInt(),
      // which stores the high byte first. A null String writes only the two-byte terminator, so
      // readString() returns it as null.
      if (s != null)
      {
         char[] ca = s.toCharArray();
         byte[] ba = new byte[ca.length << 1];
         for (int i = 0; i < ca.length; i++)
         {
            ba[i << 1] = (byte) (ca[i] & 0xFF);
            ba[i << 1 | 1] = (byte) (ca[i] >> 8);
         }

         writeByteArray(fos, ba);
      }
      fos.write((byte) 0);  //null terminator
      fos.write((byte) 0);
   }


   /**
    * Read a null terminated String from a FileInputStream in words(chars),
    * as written by writeString().
    *
    * @param fis The FileInputStream
    * @return The String read, or null if it was empty.
    */
   public static String readString(FileInputStream fis) throws Exception
   {
      String ret = "";

      // Chars are collected in 100-char chunks and added to ret each time the buffer fills. So a
      // string of any length is read without growing the array.
      final char[] BUFFER = new char[100];
      int pos = 0;

      int b1, b2;
      while ((b1 = fis.read()) != -1 && (b2 = fis.read()) != -1)
      {
         // b1 is the low byte and b2 the high byte, which matches the order writeString() uses.
         BUFFER[pos] = (char) (b2 << 8 | b1);

         if (BUFFER[pos] == 0)
         {
            break;
         }
         if (++pos == BUFFER.length)
         {
            ret += new String(BUFFER);
            pos = 0;
         }
      }

      if (pos != 0)
      {
         ret += new String(BUFFER, 0, pos);
      }

      // An empty string and a null string are written the same way, so both read back as null.
      return ret.equals("") ? null : ret;
   }


   /**
    * Write a String to a FileOutputStream in bytes NULL TERMINATED.
    *
    * This method will use a byte for each character of the String.
    *
    * @param fos The FileOutputStream
    * @param s The String to write.
    */
   public static void writeStringASCII(FileOutputStream fos, String s) throws Exception
   {
      byte[] ba = charArrayToByteArray(s.toCharArray(), true);
      writeByteArray(fos, ba);
   }


   /**
    * Read a NULL TERMINATED String from a FileInputStream in bytes.
    *
    * @param fis The FileInputStream
    */
   public static String readStringASCII(FileInputStream fis) throws Exception
   {
      String ret = "";

      // Bytes are collected in chunks of 256 and added to ret each time the buffer fills.
      byte[] buffer = new byte[256];
      int pos = 0;

      int i;
      while ((i = fis.read()) != -1 && i != 0)
      {
         buffer[pos] = (byte) i;
         if (pos == buffer.length - 1)
         {
            ret += new String(buffer);
            pos = 0;
         }
         else
         {
            pos++;
         }
      }

      if (pos != 0)
      {
         ret += new String(buffer, 0, pos);
      }

      // Unlike readString(), this returns "" rather than null when the string was empty.
      return ret;
   }


   /**
    * Writes i big-endian into ba[index..index+3], the same byte order as writeInt(), so
    * deserializeInt() reads it back. The caller must make sure four bytes fit at index. For
    * example, 0x01020304 gives 01 02 03 04.
    */
   public static void serialize(byte[] ba, int i, int index)
   {
   	//Big-endian.
   	ba[index    ] = (byte) ((i >> 24) & 0xFF);
   	ba[index + 1] = (byte) ((i >> 16) & 0xFF);
   	ba[index + 2] = (byte) ((i >> 8) & 0xFF);
   	ba[index + 3] = (byte) (i & 0xFF);
   }


   public static void serialize(byte[] ba, byte[] val, int index)
   {
   	for (int i = 0; i < val.length; i++)
   	{
   		ba[index + i] = val[i];
   	}
   }


   public static void deserializeBA(byte[] ba, byte[] dest, int index)
   {
   	for (int i = 0; i < dest.length; i++)
   	{
   		dest[i] = ba[index + i];
   	}
   }


   public static int deserializeInt(byte[] ba, int index)
   {
   	// Each byte is masked with 0xFF before shifting. Without the mask a negative byte would
   	// sign-extend and fill the upper bits. For example, bytes FF 00 00 01 give 0xFF000001 and not
   	// -1.
   	return ((ba[index    ] & 0xFF) << 24) |
   	       ((ba[index + 1] & 0xFF) << 16) |
   	       ((ba[index + 2] & 0xFF) << 8) |
   	       (ba[index + 3] & 0xFF);
   }


   public static void copyPropertiesFileToNative()
   {
      // These overwrite the copies in the save directory every time they are called.
      copyRawResourceToNative(R.raw.properties, "properties.dat");
      copyRawResourceToNative(R.raw.events, "events.dat");
      copyRawResourceToNative(R.raw.events_test, "events-test.dat");
      copyRawResourceToNative(R.raw.library_objects, "library_objects.txt");
   }


   /**
    * Retrieve properties file contents from native properties.dat file
    * pushed out for overrides to the local save directory.
    *
    * @return The properties file contents in a Hashtable, or null on error.
    */
   public static Hashtable<String, String> getNativeProperties()
   {
      FileReader fr = null;
      try
      {
         Hashtable<String, String> ht = new Hashtable<String, String>();

         String nativePath = getLocalSaveDirectory() + "properties.dat";
         fr = new FileReader(new File(nativePath));
         String line;

         while ((line = readLine(fr)) != null)
         {
            // Lines are already trimmed, so '#' comments may be indented. Only the first '='
            // splits, and key and value are both trimmed.
            if (!line.startsWith("#"))
            {
               int index = line.indexOf("=");
               if (index != -1)
               {
                  String key = line.substring(0, index).trim();  // What comes before the equals sign
                  String value = line.substring(index + "=".length()).trim();
                  ht.put(key, value);
               }
            }
         }

         return ht;
      }
      catch (Exception ex)
      {
         Debug.log("Failed to get properties file.");
         // Returns null, not an empty table, when the file is missing or unreadable. The reader is
         // closed in every case.
         return null;
      }
      finally
      {
         if (fr != null)
         {
            try { fr.close(); } catch (Exception ex) {}
         }
      }
   }


   /**
    * Return the old local save directory.
    *
    * @return The old local save directory path, or null if the cache directory is unavailable.
    */
   public static String getOldLocalSaveDirectory()
   {
      // Returns null when the cache directory is unavailable.
      return GameLet.instance.getCacheDir() == null ? null : filePathWithEnder(GameLet.instance.getCacheDir().getAbsolutePath());
   }


    /**
     * Returns the local save directory.
     *
     * @return The local save directory as a String with an ender.
     */
   public static String getLocalSaveDirectory()
   {
      // getDir() gives the private "save" directory, and the path always ends with "/".
      return filePathWithEnder(GameLet.instance.getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
   }


   /**
    * Return the checksum expected of the resource file based on the current
    * screen height.
    *
    * @return The checksum in long form.
    */
   public static long getChecksumExpected()
   {
      // Index 0 is used for screens taller than 400 px and index 1 otherwise.
      // getFileSizeExpected() must use the same rule so both values describe the same file.
      return GameLet.instance.m_screenHeight > GameLet.EXTRA_LARGE_THRESHOLD_HEIGHT ? GameLet.RES_FILE_CHECKSUM_TO_USE[GameLet.RES_FILE_ARRAY_INDEX_EXTRA_LARGE] : GameLet.RES_FILE_CHECKSUM_TO_USE[GameLet.RES_FILE_ARRAY_INDEX_LARGE];
   }


   /**
    * Return the filesize expected of the resource file based on the current
    * screen height.
    *
    * @return The filesize expected in long form.
    */
   public static long getFileSizeExpected()
   {
      return GameLet.instance.m_screenHeight > GameLet.EXTRA_LARGE_THRESHOLD_HEIGHT ? GameLet.RES_FILE_SIZE_TO_USE[GameLet.RES_FILE_ARRAY_INDEX_EXTRA_LARGE] : GameLet.RES_FILE_SIZE_TO_USE[GameLet.RES_FILE_ARRAY_INDEX_LARGE];
   }


   /**
    * Method to determine if a file has the expected size and checksum.
    *
    * @param f The file to check.
    * @return An error message, or null if the check passed.
    */
   public static String performChecksum(File f)
   {
      // A missing file or a directory throws instead of returning a message, because this check is
      // outside the try block.
      if ((!f.exists()) || f.isDirectory())
      {
         Debug.log("performChecksum() to engineer: Stop passing me bad files!!");
         Debug.log(f.getAbsolutePath());
         throw new RuntimeException();
      }

      try
      {
         long filesize = f.length();
         if (filesize != getFileSizeExpected())
         {
            return String.format(getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, getFileSizeExpected());
         }
         // The native checksum runs only after the size check has passed. It is given the size
         // truncated to int.
         long checksum = GluJNI.nativeChecksumJ(f.getAbsolutePath(), (int) filesize, 1024, 128 * 1024);
         Debug.log("Checksum result: " + checksum + "   expected: " + getChecksumExpected());
         if (checksum != getChecksumExpected())
         {
            return String.format(getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum);
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + ex.toString();
      }

      Debug.log("Checksum passed.");
      return null;
   }


   /**
    * Prepare the SD card folders if the SD card is mounted.
    *
    * @return If the SD card was properly prepared.
    */
   public static boolean prepareSDCard()
   {
      String sdStatus = Environment.getExternalStorageState();
      // Read-only media is allowed to continue, so a resource file already on the card can still
      // be found.
      if (sdStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
      {
         Debug.log("Warning: SD card is read only. If res file isn't found, sd card will be unusable.");
      }
      else
      if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
      {
         return false;
      }

      File folder = new File("/sdcard/glu/");
      File dir = new File("/sdcard/glu/toyshop");
      // True only when /sdcard/glu exists or can be created and then toyshop exists or can be
      // created. On read-only media only folders that already exist pass.
      return !(!folder.exists() && !folder.mkdir()) && (dir.exists() || dir.mkdir());
   }


   /**
    * Get the SD card directory for the Glu game.
    *
    * @return The SD card directory or null if it doesn't exist.
    */
   public static File getSDCardDir()
   {
      File dir = new File("/sdcard/glu/toyshop");

      if (!dir.exists())
      {
         //If we couldn't find the SD card dir, check for the Samsung folder alternate location.
         dir = new File(replaceAllNotRegex(dir.getAbsolutePath(), "/sdcard/", "/sdcard/sd/"));
      }

      return !dir.exists() ? null : dir;
   }


   /**
    * Return the filepath to the resource file toyshopEB.big on a device's
    * internal app folder memory.
    *
    * This should never be hit from game code.  You can access the resource
    * file from the nativeResOpen() call.
    *
    * @return The String path to this resource file.
    */
   public static String getDiskFilename()
   {
      return getLocalSaveDirectory() + "toyshopEB.big";
   }


   /**
    * Same as getDiskFilename() except returning the SD card memory.
    *
    * @return The String path to this resource file.
    */
   public static String getSDCardFilename()
   {
      return filePathWithEnder("/sdcard/glu/toyshop") + "toyshopEB.big";
   }


   /**
    * Return the temp resource file name located in the local save directory.
    *
    * @return The String path to this temp file.
    */
   public static String getTempDiskFilename()
   {
      return getLocalSaveDirectory() + "toyshop_temp";
   }


   /**
    * Return the temp file name located in the SD card.
    *
    * @return The String path to this temp file.
    */
   public static String getTempSDCardFilename()
   {
      return filePathWithEnder("/sdcard/glu/toyshop") + "toyshop_temp";
   }


   /**
    * Return the alternate SD card file name for Samsung phones.
    *
    * @return The String path to this alternate file path.
    */
   public static String getAltSDCardFilename()
   {
      return replaceAllNotRegex(getSDCardFilename(), "sdcard/", "sdcard/sd/");
   }


   /**
    * Return if the res file exists in any location that we load it from.
    *
    * @return If the res file exists anywhere.
    */
   public static boolean resFileExists()
   {
      return findResourceFile() != null;
   }


   /**
    * Find the resource file if it exists.
    * Return null if it cannot be found.
    *
    * @return The File handle to the resource file (possibly null).
    */
   public static File findResourceFile()
   {
      //(1) Try to load from local save directory.
      File ret = new File(getDiskFilename());
      // Search order: local save directory, then the SD card, then the alternate SD card path. The
      // first file that exists is returned, otherwise null.
      if (!ret.exists())
      //(2) Try to load from SD card.
      {
         ret = new File(getSDCardFilename());
         if (!ret.exists())
         //(3) Android/Samsung conundrum: check alternate sdcard location for Samsung device.
         {
            File ret1 = new File(getAltSDCardFilename());
            ret = ret1.exists() ? ret1 : null;
         }
      }
      return ret;
   }


   /**
    * Return the temp filename relative to the existing resource file data.
    * Returning null if there isn't a resource file for which we can determine
    * the temp file.
    *
    * @return The temp File next to the resource file, or null.
    */
   public static File getTempFilenameRelativeToResFile()
   {
      File f = findResourceFile();
      // The temp file goes in the same directory as the resource file that was found.
      return f == null || !f.exists() ? null : new File(f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("/") + 1) + "toyshop_temp");
   }


   /**
    * Method to find an optional resource file given a relative filename.
    *
    * @param filename The relative filename of the file.
    * @return The File handle to the resource file (possibly null).
    */
   public static File findOptionalResourceFile(String filename)
   {
      //(0) Try to load from local save directory.
      File ret = new File(getLocalSaveDirectory() + filename);
      // Same search order as findResourceFile(), but for any relative filename.
      if (!ret.exists())
      //(1) Try to load from SD card.
      {
         String sdcardLocation = "/sdcard/glu/toyshop";

         ret = new File(sdcardLocation + "/" + filename);
         if (!ret.exists())
         //(2) Android/Samsung conundrum: check alternate sdcard location for Samsung device.
         {
            sdcardLocation = replaceAllNotRegex(sdcardLocation, "/sdcard/", "/sdcard/sd/");
            File ret1 = new File(sdcardLocation + "/" + filename);
            ret = ret1.exists() ? ret1 : null;
         }
      }
      return ret;
   }


   /**
    * Return if a given relative filename is a resource file.
    *
    * @param filePathWithRelativeFilename The relative filename (can contain whole file path actually).
    * @return If it's a resource file.
    */
   public static boolean isResourceFile(String filePathWithRelativeFilename)
   {
      String relativeFilename = getRelativeFilename(filePathWithRelativeFilename);
      // A name counts as a resource file if it ends in ".big" or exactly equals one of the special
      // names.
      if (relativeFilename.endsWith(".big"))
      {
         return true;
      }
      else
      {
         if (GenSettings.SPECIAL_RES_FILENAME_ARRAY != null)
         {
            for (int i = 0; i < GenSettings.SPECIAL_RES_FILENAME_ARRAY.length; i++)
            {
               if (GenSettings.SPECIAL_RES_FILENAME_ARRAY[i].equals(relativeFilename))
               {
                  return true;
               }
            }
         }
         return false;
      }
   }


   /**
    * Return a HttpURLConnection given the URL.
    *
    * @param url
    * @param startSpot The byte offset to resume from, or 0 for the whole file.
    * @return The HttpURLConnection.
    */
   public static HttpURLConnection createURLConnection(String url, int startSpot) throws Exception
   {
      HttpURLConnection huc = (HttpURLConnection) (new URL(url)).openConnection();
      // The Range header is sent only when resuming, asking for the rest of the file from
      // startSpot. Only the read timeout is set, to 60 seconds.
      if (startSpot > 0)
      {
         huc.addRequestProperty("Range", "bytes=" + startSpot + "-");
      }
      huc.setReadTimeout(1000 * 60);
      return huc;
   }


   /**
    * Return a string from the R.strings.xml automatically managed resources.
    *
    * @param id The string ID.
    * @return The String value in Android format.
    */
   public static String getString(int id)
   {
      Resources res = GameLet.instance.getResources();
      return res.getString(id);
   }


   /**
    * Return a Drawable from the R.drawable automatically managed resources.
    *
    * @param id The drawable ID.
    * @return The Drawable in Android format.
    */
   public static Drawable getDrawable(int id)
   {
      // Drawables are cached by id in m_imageStore. Every caller gets the same instance, so bounds
      // and color filters set by one caller are seen by the others.
      Integer key = new Integer(id);
      Drawable ret = GameLet.instance.m_imageStore.get(key);

      if (ret == null)
      {
         Resources res = GameLet.instance.getResources();
         ret = res.getDrawable(id);
         GameLet.instance.m_imageStore.put(key, ret);
      }

      return ret;
   }


   /***************************************************************************/
   /***************************************************************************/
   /*************  GRAPHICS-YOU-HAVE-TO-USE-THESE-WHEN-FINGER-TAPPING!  *******/
   /***************************************************************************/
   /***************************************************************************/

   public static final int ANCHOR_TOP    = 0x01;
   public static final int ANCHOR_LEFT   = 0x02;
   public static final int ANCHOR_BOTTOM = 0x04;
   public static final int ANCHOR_RIGHT  = 0x08;


   //Paint obj for the drawGradientRect() method.
   public static Paint m_gradientPaint = null;


   /**
    * Draw a 1px round edge at the x/y point based on the anchor, where a
    * 0 anchor value is top/left.
    *
    * @param g     Canvas to draw to.
    * @param p     Paint that should be set with the right color before hand.
    * @param x     X position pix to set.
    * @param y     Y position pix to set.
    * @param a     Anchor of the round edge where 0x00 is top/left. (OR the values together)
    */
   public static void drawRoundEdge(Canvas g, Paint p, int x, int y, int a)
   {
      //Draw the corner points.
      g.drawPoint(x, y, p);
      // Draws the diagonal pixel, one step inward toward the inside of the corner chosen by the
      // anchor bits.
      g.drawPoint(x + ((a & ANCHOR_RIGHT) == 0 ? 1 : -1), y + ((a & ANCHOR_BOTTOM) == 0 ? 1 : -1), p);

      //Line from imagined edge-end point to midpoint.
      int y1 = (a & ANCHOR_BOTTOM) == 0 ? y + 1 : y - 3;
      int y2 = (a & ANCHOR_BOTTOM) == 0 ? y + 3 : y - 1;
      int x1 = ((a & ANCHOR_RIGHT)  == 0 ? x + 1 : x - 3);
      int x2 = ((a & ANCHOR_RIGHT)  == 0  ? x + 3 : x - 1);
      for (int i = x1; i <= x2; i++)
      {
         g.drawPoint(i, y, p);
      }
      for (int j = y1; j <= y2; j++)
      {
         g.drawPoint(x, j, p);
      }
   }


   /**
    * Return the width of a String when drawn with the given Paint.
    *
    * @param text The text to measure.
    * @param p The Paint to measure with.
    * @return The width of the text.
    */
   public static float getStringWidth(String text, Paint p)
   {
      return p.measureText(text);
   }


   /**
    * Coax a String into fitting ina  text area without wrapping by shrinking
    * the text size!
    * WARNING: This can screw with the Paint value a lot!
    *
    * Throws a warning into the error log if still doesn't fit when it's all said and done.
    *
    * @param text The text to fit.
    * @param p The Paint whose text size is adjusted.
    * @param width The width it must fit into.
    */
   public static void scalePaintToFitText(String text, Paint p, int width)
   {
      // The size drops by 2 while above 12, and by 1 from 12 down, stopping at 6. For example, 16
      // goes to 14, then 12, then 11. The Paint stays at the last size tried.
      while (p.getTextSize() > 6 && getStringWidth(text, p) > width)
      {
         if (p.getTextSize() > 12)
         {
            p.setTextSize(p.getTextSize() - 2);
         }
         else
         {
            p.setTextSize(p.getTextSize() - 1);
         }
      }
      if (p.getTextSize() <= 6)
      {
         Debug.log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: " + text);
      }
   }


   /**
    * Wrap a String to a width.
    * WARNING: This can screw with the Paint value a lot!
    *
    * Wrapping is done relative to word boundaries.  Words wider than the
    * width are split.  The newline character (\n) is obeyed.
    *
    * Bugs: Does not account for leading white-space characters.
    * Null Strings will probably screw it up too.
    *
    * @param text The text to wrap.
    * @param width The width each line must fit into.
    * @param p The Paint used to measure the text.
    * @return The wrapped lines.
    */
   public static Vector<String> wrapText(String text, int width, Paint p)
   {
      // A height of 99999999 means no real height limit, so the text size is normally left alone.
      return wrapText(text, width, p, 99999999);
   }


   /**
    * Wrap a String to a width, scaling the text down if the lines don't fit
    * into the given height.
    * WARNING: This can screw with the Paint value a lot!
    *
    * Wrapping is done relative to word boundaries.  Words wider than the
    * width are split.  The newline character (\n) is obeyed.
    *
    * Bugs: Does not account for leading white-space characters.
    * Null Strings will probably screw it up too.
    *
    * @param text The text to wrap.
    * @param width The width each line must fit into.
    * @param p The Paint used to measure the text; its text size may be reduced.
    * @param heightToFit The height all lines must fit into.
    * @return The wrapped lines.
    */
   public static Vector<String> wrapText(
      String text,
      int width,
      Paint p,
      int heightToFit)
   {
      while (true)
      {
         Vector<String> lines = trueWrapText(text, width, p);
         // Total height is lines times text size. If it does not fit, the text shrinks and is
         // wrapped again until it fits or the size drops to 6.
         if (lines.size() * p.getTextSize() > heightToFit)
         {
            if (p.getTextSize() <= 6)
            {
               Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
               Debug.log(text);
               return lines;
            }
            else
            {
               if (p.getTextSize() > 12)
               {
                  p.setTextSize(p.getTextSize() - 2);
               }
               else
               {
                  p.setTextSize(p.getTextSize() - 1);
               }
            }
         }
         else
         {
            return lines;
         }
      }
   }


   private static Vector<String> trueWrapText(
      String text,
      int width,
      Paint p)
   {
      // Text is split on "\n" first, and a "\n" marker word is put between lines. The marker can
      // never be a real word, because real words come from the already split lines.
      Vector<String> line= simpleTokenizer(text, "\n");
      Vector<String> words = new Vector<String>();
      for (int i = 0; i < line.size(); i++)
      {
         simpleTokenizer(line.elementAt(i), " ", words);
         if (i + 1 != line.size())
         {
            words.addElement("\n");
         }
      }

      Vector<String> ret = new Vector<String>();

      int wordsProcessed = 0;
      float wd = 1.0f * width;
      while (wordsProcessed < words.size())
      {
         String thisLine = "";
         float lineLengthSoFar = 0;
         int lineWordsProcessed = 0;
         while (wordsProcessed < words.size())
         {
            // A line-break marker ends the current line and is used up without adding any text.
            if (words.elementAt(wordsProcessed).equals("\n"))
            {
               wordsProcessed++;
               break;
            }
            // Every word after the first on a line is measured with a trailing space, as room for
            // the separating space.
            float l = getStringWidth(words.elementAt(wordsProcessed) + (lineWordsProcessed == 0 ? "" : " "), p);
            // A word that does not fit starts a new line, unless it is the first word on the line.
            // A first word that is still too wide is split below instead.
            if (lineLengthSoFar + l > wd && lineWordsProcessed > 0)
            {
               break;
            }
            else
            if (l > wd)
            {
               //Split a word that is wider than the line.
               String wordStr =  words.elementAt(wordsProcessed);
               // First guess: keep the share of characters that matches the share of width that
               // fits. For example, a 10-char word that is 200 px wide in a 100 px line starts at
               // 5 chars.
               int width_first = (int) (wordStr.length() * (wd / l));
               if (width_first < 1)
               {
               	width_first = 1;
               }
               // Shrink one char at a time until the piece fits. Always keep at least 1 char so
               // the line still moves forward.
               while (width_first != 1 && !(getStringWidth(wordStr.substring(0, width_first), p) <= wd))
               {
                  width_first--;
               }
               // The fitting head replaces the word at this index and the rest becomes the next
               // word. The head is then added to the current line below.
               words.insertElementAt(wordStr.substring(0, width_first), wordsProcessed);
               words.setElementAt(wordStr.substring(width_first), wordsProcessed + 1);
            }
            lineLengthSoFar += l;
            thisLine += (lineWordsProcessed == 0 ? "" : " ") + words.elementAt(wordsProcessed);
            wordsProcessed++;
            lineWordsProcessed++;
         }
         ret.addElement(thisLine);
      }

      return ret;
   }


   /**
    * Return a String representing the View visibility.
    *
    * @param x The value of View.[visibility state] (e.g. View.VISBLE, View.INVISIBLE, View.GONE)
    * @return The String representation of the View visibility state.
    */
   public static String viewVisibilityToString(int x)
   {
      return (x == View.VISIBLE) ? "VISIBLE" : ((x == View.INVISIBLE) ? "INVISIBLE" : ((x == View.GONE) ? "GONE" : "INVALID"));
   }


   /**
    * Scale a value by the screen's smaller dimension relative to 320 pixels (G1).
    *
    * @param arg The integer to scale.
    * @return The new scaled integer.
    */
   public static int factorRelativeToG1(int arg)
   {
      // Scales by the smaller screen side relative to 320, with integer division. For example, a
      // 480-wide screen and arg 10 give 15.
      return ((Math.min(getScreenWidth(), getScreenHeight()) * arg) / 320);
   }


   /**
    * Scale a value by the screen's smaller dimension relative to 480 pixels (Droid).
    *
    * @param arg The integer to scale.
    * @return The new scaled integer.
    */
   public static int factorRelativeToDroid(int arg)
   {
      // Same as factorRelativeToG1() but relative to 480. For example, a 240 side and arg 10 give
      // 5.
      return ((Math.min(getScreenWidth(), getScreenHeight()) * arg) / 480);
   }


   public static boolean isQVGA()
   {
      return Math.min(getScreenWidth(), getScreenHeight()) == 240;
   }


   public static boolean isHVGA()
   {
      return Math.min(getScreenWidth(), getScreenHeight()) == 320;
   }


   public static boolean isWVGA()
   {
      return Math.min(getScreenWidth(), getScreenHeight()) == 480;
   }


   /**
    * Return if the display is set to portrait mode.  I.e. the width is less
    * than the height.
    *
    * @return Indication of portrait mode.
    */
   public final static boolean isPortraitMode()
   {
      return getScreenWidth() < getScreenHeight();
   }


   /**
    * @return Shortcut to the current screen's width.
    */
   public final static int getScreenWidth()
   {
      return GameLet.instance.m_screenWidth;
   }


   /**
    * @return Shortcut to the current screen's height.
    */
   public final static int getScreenHeight()
   {
      return GameLet.instance.m_screenHeight;
   }


   /**
    * Draw a Drawable repeatedly from one point to another.
    *
    * @param g The Canvas to draw onto.
    * @param img The image to draw.
    * @param xStart The X position to start drawing pixels at.
    * @param yStart The Y position to start drawing pixels at.
    * @param xEnd The X position to stop drawing pixels at.
    * @param yEnd The Y position to stop drawing pixels at.
    */
   public static void drawImageTiled(Canvas g, Drawable img, int xStart, int yStart, int xEnd, int yEnd)
   {
      final int imgW = img.getIntrinsicWidth();
      final int imgH = img.getIntrinsicHeight();

      // The clip cuts the last row and column of tiles at xEnd/yEnd. save()/restore() keeps the
      // clip from affecting later drawing. The image needs a positive intrinsic size, or the loops
      // never advance.
      g.save();
      g.clipRect(xStart, yStart, xEnd, yEnd);

      for (int x = xStart; x < xEnd; x += imgW)
      {
         for (int y = yStart; y < yEnd; y += imgH)
         {
            img.setBounds(x, y, x + imgW, y + imgH);
            img.draw(g);
         }
      }

      g.restore();
   }


   /**
    * Method to get a portion of a color.  i.e. a blended color
    */
   public static final int calcPartialBlendedColor(int c, int scale)
   {
      // Each RGB channel is multiplied by scale / 128 and alpha is discarded. For example, channel
      // 255 with scale 64 gives 255 * 64 >> 7 = 127.
      return (((c & 0x00ff0000) >> 16) * scale >> BLEND_SHIFT) << 16 |
             (((c & 0x0000ff00) >> 8)  * scale >> BLEND_SHIFT) << 8  |
             ((c & 0x000000ff)) * scale >> BLEND_SHIFT;
   }


   /**
    * Method to find a median color (i.e. midpoint blended color) between two points.
    * The result is always opaque.
    */
   public static int findMedianColor(int x, int x1, int x2, int color1, int color2)
   {
      // scale2 is the weight of color2, from 0 to 128 (1 << BLEND_SHIFT). x2 must differ from x1
      // or this divides by zero. For example, x = 5, x1 = 0 and x2 = 10 give scale2 = 640 / 10 =
      // 64 and scale1 = 64, which is an even mix.
      final int scale2 = ((x - x1) << BLEND_SHIFT)  / (x2 - x1);
      final int scale1 = (1 << BLEND_SHIFT) - scale2;
      // The alpha of both input colors is dropped and 0xFF alpha is forced. Because each channel
      // is scaled down before the two parts are added, no channel can carry into the next one.
      return 0xFF000000 + calcPartialBlendedColor(color1, scale1) + calcPartialBlendedColor(color2, scale2);
   }


   private static final float calcRoundRectLineReduction(int xCur, int pixelCount, int radius)
   {
      // a is the 1-based distance from the current line to the nearer end of the rectangle. Lines
      // at least radius away from both ends are not shortened.
      float a = Math.min(xCur + 1, pixelCount - xCur);
      float rtn;
      if (a >= radius)
      {
         rtn = 0;
      }
      else
      {
         // The line is shortened by r * (1 - sin(a / r * 90°)), which traces a quarter circle. For
         // example, r = 10 and a = 5 give 10 * (1 - 0.707), about 2.9 px off each end.
         rtn = (float) (1.0 - Math.sin(a / radius * RAD_90DEG)) * radius;
         if (rtn > radius)
         {
            Debug.log("Math error with calcRoundRectLineReduction. ret=" + rtn + "   radius=" + radius);
         }
      }
      return rtn;
   }


   /**
    * Draw a rectangle with a gradient going across or down (vertical mode).
    * It has been setup to accept multiple color ranges in the colors parameter.
    * Each pair of colors in the array is one range, e.g. Color.BLACK, Color.WHITE
    * for a single black->white gradient.
    *
    * If more than one pair is specified, the ranges are drawn one after the
    * other.  For example, if you specify Black, Red, Red, Blue: you'll get a
    * black->red, red->blue gradient.
    *
    * @param g The Canvas to draw into.
    * @param colors The array of colors to fill into.
    * @param vertical The boolean determining that swiping should go vertically (down).  By default it would go horizontally (across).
    * @param x1 The left X position.
    * @param y1 The top Y position.
    * @param x2 The right X position.
    * @param y2 The bottom Y position.
    */
   public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2)
   {
      drawGradientRect(g, colors, vertical, x1, y1, x2, y2, 1);
   }


   /**
    * Draw a rectangle with a gradient going across or down (vertical mode).
    * It has been setup to accept multiple color ranges in the colors parameter.
    * Each pair of colors in the array is one range, e.g. Color.BLACK, Color.WHITE
    * for a single black->white gradient.
    *
    * If more than one pair is specified, the ranges are drawn one after the
    * other.  For example, if you specify Black, Red, Red, Blue: you'll get a
    * black->red, red->blue gradient.
    *
    * @param g The Canvas to draw into.
    * @param colors The array of colors to fill into.
    * @param vertical The boolean determining that swiping should go vertically (down).  By default it would go horizontally (across).
    * @param x1 The left X position.
    * @param y1 The top Y position.
    * @param x2 The right X position.
    * @param y2 The bottom Y position.
    * @param scale The scale of the gradient.  Draws more line 1 by 1 pix lines for smooth results if lower value, only draws lines every "scale" value pixels apart which is faster.
    */
   public static void drawGradientRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int scale)
   {
      drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, 0, scale);
   }


   /**
    * Draw a round rectangle with a gradient going across or down (vertical mode).
    * It has been setup to accept multiple color ranges in the colors parameter.
    * Each pair of colors in the array is one range, e.g. Color.BLACK, Color.WHITE
    * for a single black->white gradient.
    *
    * If more than one pair is specified, the ranges are drawn one after the
    * other.  For example, if you specify Black, Red, Red, Blue: you'll get a
    * black->red, red->blue gradient.
    *
    * @param g The Canvas to draw into.
    * @param colors The array of colors to fill into.
    * @param vertical The boolean determining that swiping should go vertically (down).  By default it would go horizontally (across).
    * @param x1 The left X position.
    * @param y1 The top Y position.
    * @param x2 The right X position.
    * @param y2 The bottom Y position.
    * @param r The radius of the round corners.  If 0, a rectangle is drawn with no round corners.
    */
   public static void drawGradientRoundRect(Canvas g, int[] colors, boolean vertical, int x1, int y1, int x2, int y2, int r)
   {
      drawGradientRoundRect(g, colors, vertical, x1, y1, x2, y2, r, 1);
   }


   public static void drawGradientRoundRect(
      Canvas g,
      int[] colors,
      boolean vertical,
      int x1,
      int y1,
      int x2,
      int y2,
      int r,
      int scale)
   {
      if ((colors.length & 1) != 0)
      {
         Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
      }

      // The shared Paint is created once. Stroke width, color and anti-alias are reset on every
      // call.
      if (m_gradientPaint == null)
      {
         m_gradientPaint = new Paint();
      }
      m_gradientPaint.setStrokeWidth(scale);

      // Anti-aliasing is on only for rounded corners, where the fractional line ends need
      // smoothing.
      if (r == 0) m_gradientPaint.setAntiAlias(false);
      else m_gradientPaint.setAntiAlias(true);

      //If vertical mode, hotswap the x/y values around as if they were horizontal,
      //which is what the rest of the code is hinting at.
      if (vertical)
      {
         // In vertical mode x and y are swapped so the loop below always steps along "x". The
         // drawLine calls swap them back.
         int x = x1, y = y1;
         x1 = y;
         y1 = x;
         x = x2; y = y2;
         x2 = y;
         y2 = x;
      }

      int cycles = colors.length >> 1;
      int pixelCount = x2 - x1 + 1;

      // The span is split evenly into one segment per color pair. For example, x1 = 0, x2 = 99 and
      // two pairs give points 0, 49, 99.
      int[] points = new int[cycles + 1];
      points[0] = x1;
      points[points.length - 1] = x2;
      for (int i = 1; i < points.length - 1; i++)
      {
         points[i] = x1 + (i * (x2 - x1) / cycles);
      }

      for (int cy = 0; cy < cycles; cy++)
      {
         final int xx1 = points[cy];
         final int xx2 = points[cy + 1];

         // Lines step by scale pixels within each segment, and each segment stops before its end
         // point. The next segment starts from that point.
         for (int x = xx1; x < xx2; x += scale)
         {
            m_gradientPaint.setColor(
               findMedianColor(
                  x,
                  xx1,
                  xx2,
                  colors[(cy << 1)],
                  colors[(cy << 1) | 1]
               )
            );
            // x - x1 is the line's offset from the rectangle's start. Round corners are measured
            // against the whole width, not against the current segment.
            float reduction = r == 0 ? 0 : calcRoundRectLineReduction(x - x1, pixelCount, r);
            if (vertical)
            {
               g.drawLine(y1 + reduction, x, y2 - reduction, x, m_gradientPaint);
            }
            else
            {
               g.drawLine(x, y1 + reduction, x, y2 - reduction, m_gradientPaint);
            }
         }
      }
   }


   /**
    * Draw an image with its top/left corner at x/y.
    *
    * @param g The Canvas to draw onto.
    * @param d The Drawable to draw.
    * @param x The X drawing position.
    * @param y The Y drawing position.
    */
   public static void drawImage(Canvas g, Drawable d, int x, int y)
   {
      drawImage(g, d, x, y, false);
   }


   /**
    * Draw an image with its top/left corner at x/y.
    *
    * @param g The Canvas to draw onto.
    * @param d The Drawable to draw.
    * @param x The X drawing position.
    * @param y The Y drawing position.
    * @param anchorRight If the X co-ordinate should be interpreted as where to draw relative to the image's right edge.
    */
   public static void drawImage(Canvas g, Drawable d, int x, int y, boolean anchorRight)
   {
      // The bottom-right corner is the last pixel covered at the intrinsic size. For example, a 10
      // px wide image at x = 5 ends at 14; with anchorRight it ends at x itself.
      drawImage(g, d, x, y, anchorRight ? x : d.getIntrinsicWidth() + x - 1, d.getIntrinsicHeight() + y - 1, anchorRight);
   }


   /**
    * Draw an image with its top/left corner at x/y and bottom/right corner at dx/dy.
    *
    * @param g The Canvas to draw onto.
    * @param d The Drawable to draw.
    * @param x The X drawing position.
    * @param y The Y drawing position.
    * @param dx Bottom right X drawing position.
    * @param dy Bottom right Y drawing position.
    */
   public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy)
   {
      drawImage(g, d, x, y, dx, dy, false);
   }


   /**
    * Draw an image with its top/left corner at x/y and bottom/right corner at dx/dy.
    *
    * @param g The Canvas to draw onto.
    * @param d The Drawable to draw.
    * @param x The X drawing position.
    * @param y The Y drawing position.
    * @param dx Bottom right X drawing position.
    * @param dy Bottom right Y drawing position.
    * @param anchorRight If the X co-ordinate should be interpreted as where to draw relative to the image's right edge.
    */
   public static void drawImage(Canvas g, Drawable d, int x, int y, int dx, int dy, boolean anchorRight)
   {
      // With anchorRight, x is the image's right-most pixel, so the left edge is x - (width - 1).
      d.setBounds(anchorRight ? x - (d.getIntrinsicWidth() - 1) : x, y, dx, dy);
      d.draw(g);
   }


   public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0xFFFFFF, 0xD38200);
   public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0xFFFFFF, 0xA0A0A0);
   public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0xFFFFFF, 0x464646);


   /**
    * Method to draw a button into a rectangle.
    *
    * @param g Graphics object to draw onto.
    * @param rect The Rect object determining the 4 corners.
    * @param cf The ColorFilter object to swap colors after.
    */
   private static void basePaintButton(Canvas g, Rect rect, ColorFilter cf)
   {
      // These Drawables come from the shared cache, so the color filter set here stays on them for
      // every later user of the same image.
      Drawable buttonImgL = getDrawable(R.drawable.buttonl);
      Drawable buttonImgC = getDrawable(R.drawable.buttonc);
      Drawable buttonImgR = getDrawable(R.drawable.buttonr);
      //deal with default filter.
      if (cf == null)
      {
         cf = CF_BUTTON_DEFAULT;
      }
      buttonImgL.setColorFilter(cf);
      buttonImgC.setColorFilter(cf);
      buttonImgR.setColorFilter(cf);

      //Scale the button images to the height of the rect.
      final float scaleFactor = (float) (rect.bottom - rect.top) / buttonImgL.getIntrinsicHeight();
      int w = (int) (buttonImgL.getIntrinsicWidth() * scaleFactor);
      int h = (int) (scaleFactor * buttonImgL.getIntrinsicHeight());

      // For example, w = 40 gives overlap 10 and advance 30, so center segments are drawn every 30
      // px and each one covers the last 10 px of the previous one.
      final int overlap = w >> 2;  //Each center segment overlaps the previous one by a quarter of its width.
      final int advance = w - overlap;
      final int diff = w - advance;
      int x = rect.left;

      //Left button
      drawImage(g, buttonImgL, x, rect.top, x + w, rect.bottom);
      x += w;
      // Center segments stop when the next one would reach within diff of the right edge. The
      // right cap is then drawn flush with rect.right and covers any gap.
      while (x + w + diff < rect.right)
      {
         drawImage(g, buttonImgC, x, rect.top, x + w, rect.bottom);
         x += advance;
      }

      //Right button
      drawImage(g, buttonImgR, rect.right - w, rect.top, rect.right, rect.bottom);
   }


   public static void paintButton(Canvas g, Rect rect, ColorFilter cf, String text, Paint p)
   {
      basePaintButton(g, rect, cf);
      // The text is placed at the center of the rect. The baseline is moved down by half the text
      // size so the glyphs sit roughly centered vertically.
      g.drawText(text, rect.left + (rect.right - rect.left >> 1), rect.top + (rect.bottom - rect.top >> 1) + (p.getTextSize() / 2), p);
   }


   public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Vector<String> vStr, Paint p)
   {
      basePaintButton(g, rect, cf);

      float height = p.getTextSize();
      int numLines = vStr.size();

      // The first line's baseline starts half a line below the middle, and each further line goes
      // one text size lower. Lines are not centered as a block.
      float startY = rect.top + (rect.bottom - rect.top) / 2;

      for (int i = 0; i < numLines; i++)
         g.drawText(vStr.elementAt(i), rect.left + (rect.right - rect.left) / 2, startY + (i*height) + height/2, p);
   }


   /**
    * Method to draw a button into a rectangle with a Drawable centered on it.
    *
    * @param g Graphics object to draw onto.
    * @param rect The Rect object determining the 4 corners.
    * @param cf The ColorFilter object to swap colors after.
    * @param d The Drawable to draw on the button.
    */
   public static void paintButton(Canvas g, Rect rect, ColorFilter cf, Drawable d)
   {
      basePaintButton(g, rect, cf);

      // The image is scaled to 85% of whichever rect dimension is tighter, so its aspect ratio is
      // kept.
      final float scaleFactorH = (float) (rect.bottom - rect.top) / d.getIntrinsicHeight() * 0.85f;
      final float scaleFactorW = (float) (rect.right - rect.left) / d.getIntrinsicWidth()  * 0.85f;
      final float scaleFactor  = Math.min(scaleFactorH, scaleFactorW);

      int w = (int) (d.getIntrinsicWidth()  * scaleFactor);
      int h = (int) (d.getIntrinsicHeight() * scaleFactor);

      int x = (rect.right + rect.left >> 1) - (w >> 1);
      int y = (rect.bottom + rect.top >> 1) - (h >> 1);

      drawImage(g, d, x, y, x + w, y + h);
   }


   /**
    * Method to determine if a point is in a rectangle (the Rect object cannot be modified).
    *
    * @param r The Rect object determining the 4 "corners".
    * @param px The X position.
    * @param py The Y position.
    * @return The value true if the point is in the rect.
    */
   public final static boolean isInRect(Rect r, int px, int py)
   {
      // The right and bottom edges count as inside. This differs from Rect.contains(), which
      // excludes them.
      return (px >= r.left && px <= r.right && py >= r.top && py <= r.bottom);
   }


   /***************************************************************************/
   /***************************************************************************/
   /***************************  SPECIAL METHODS  *****************************/
   /***************************************************************************/
   /***************************************************************************/

   //Generic reusable callback list of integers for dialog box button presses.
   public static final Class[] DIALOG_CALLBACK_PARAMS = { int.class };


   /**
    * Method returns the value true if a dialog in the app is currently being
    * displayed.
    *
    * @return  Value determining if a dialog is currently displayed or not.
    */
   public final static boolean dialogVisible()
   {
      // Returns false when there is no GameLet.instance, before any of the other checks run.
      return GameLet.instance == null ?
               false :
               (GlobalNav.instance != null && GlobalNav.instance.isShowing()) || (GameLet.instance.m_webView != null && GameLet.instance.m_webView.isShown()) || GluUtil.isModalDialogOpen();
   }


   /**
    * Method to send a GluUtil call to open the modal dialog to the
    * GlobalNavActivity.instance (if available) or the GameLet.instance.
    *
    * @param sTitle The String modal dialog title or null if the apps name should be used.
    * @param sText The String modal dialog text to display.
    * @param sButton The String text to display on the button.
    */
   public static void openModalDialog(String sTitle, String sText, String sButton)
   {
      openModalDialog(sTitle, sText, sButton, null, null);
   }


   /**
    * Method to send a GluUtil call to open the modal dialog to the
    * GlobalNavActivity.instance (if available) or the GameLet.instance.
    *
    * @param sTitle The String modal dialog title or null if the apps name should be used.
    * @param sText The String modal dialog text to display.
    * @param sButton The String text to display on the first button.
    * @param sButton2 The String text to display on the second button.
    * @param m The callback Method for button presses.
    */
   public static void openModalDialog(String sTitle, String sText, String sButton, String sButton2, Method m)
   {
      // All dialog fields are set before the handler is called, because the handler reads them
      // from GameLet.instance. GlobalNavActivity is preferred when it exists.
      GameLet.instance.m_modalDialogTitle = sTitle == null ? getString(R.string.app_name) : sTitle;
      GameLet.instance.m_modalDialogText  = safeString(sText);
      GameLet.instance.m_buttonOneText    = sButton;
      GameLet.instance.m_buttonTwoText    = sButton2;
      GameLet.instance.m_dialogCallback   = m;

      if (GlobalNavActivity.instance != null)
      {
         GlobalNavActivity.instance.handlerOpenModalDialog();
      }
      else
      {
         GameLet.instance.handlerOpenModalDialog();
      }
   }


   /**
    * Have a background thread sleep for 1.2 seconds and then open up an alert
    * closebox, designed for calling a modal dialog right when a dialog callback
    * button was selected, otherwise an Android stack error can occur when you
    * try to change the text of a dialog from within a callback.
    *
    * @param sText The text of the dialog to show.
    */
   public static void openAlertFromDialogCallback(String sText)
   {
      GluUtil.openAlertFromDialogCallback(null, sText, null);
   }


   /**
    * Have a background thread sleep for 1.2 seconds and then open up an alert
    * closebox, designed for calling a modal dialog right when a dialog callback
    * button was selected, otherwise an Android stack error can occur when you
    * try to change the text of a dialog from within a callback.
    * @param sText The text of the dialog to show.
    */
   public static void openAlertFromDialogCallback(String sTitle, String sText, String sOk)
   {
      // The fields are written right away, but the dialog opens 1200 ms later on another thread.
      // Any other openModalDialog call in that window replaces what is shown.
      GameLet.instance.m_modalDialogTitle = sTitle == null ? getString(R.string.app_name) : sTitle;
      GameLet.instance.m_modalDialogText = safeString(sText);
      GameLet.instance.m_buttonOneText = sOk == null ? getString(R.string.IDS_OK) : sOk;
      GameLet.instance.m_buttonTwoText = null;
      GameLet.instance.m_dialogCallback = null;

      try
      {
         new Thread()
         {
            public void run()
            {
               GluUtil.sleep(1200);
               // GameLet.instance is checked again after the sleep because the app may have gone
               // away in the meantime.
               if (GlobalNavActivity.instance != null)
               {
                  GlobalNavActivity.instance.handlerOpenModalDialog();
               }
               else if (GameLet.instance != null)
               {
                  GameLet.instance.handlerOpenModalDialog();
               }
            }
         }.start();
      }
      catch (Exception ex)
      {
         Debug.log("openAlertFromDialogCallback error launching thread.", ex);
      }
   }


   /**
    * Return if the modal dialog exists and is currently showing.
    *
    * @return Boolean indicating an open dialog state.
    */
   public static boolean isModalDialogOpen()
   {
      return GameLet.instance.m_modalDialog != null && GameLet.instance.m_modalDialog.isShowing();
   }


   /**
    * Stays null until createRandomizer() is called. It is seeded with the current time.
    */
   public static Random randomizer = null;


   /**
    * Grab a random number generator.
    */
   public static void createRandomizer()
   {
      randomizer = new Random(System.currentTimeMillis());
   }


   /**
    * Return a psuedorandom integer between 0 -> endExclusive-1.
    *
    * @param endExclusive, just subtract one from your intended upper range.
    * @return The random psuedorandom value.
    */
   public static int getRandomInt(int endExclusive)
   {
      // getRandomInt(6) returns 0 to 5.
      return getRandomInt(0, endExclusive - 1);
   }


   /**
    * Return a psuedorandom integer between begin -> endInclusive.
    *
    * @param begin The lowest value that can be returned.
    * @param endInclusive The highest value that can be returned.
    * @return The random psuedorandom value.
    */
   public static int getRandomInt(int begin, int endInclusive)
   {
      // createRandomizer() must have been called first. endInclusive must be >= begin, or
      // nextInt() throws. For example, (3, 5) returns 3, 4 or 5.
      return randomizer.nextInt(endInclusive - begin + 1) + begin;
   }


   /**
    * Runs a Thread.sleep() and logs any interruption, so you can use sleep()
    * and forget about it :)
    *
    * @param ms The time to sleep in milliseconds.
    */
   public static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (Exception ex)
      {
         Debug.log("Sleep for " + ms + "ms interrupted...somehow.", ex);
      }
   }


   /**
    * Return if the app is in the pause state or is in the process of running
    * the pause/shutdown state.
    *
    * @return Indicating if it's safe to run Activity methods or not.
    */
   public final static boolean isAppPaused()
   {
      // Returns true when there is no GameLet.instance, so callers skip Activity work.
      return GameLet.instance == null ?
               true :
               (GameLet.instance != null && GameLet.instance.m_appPaused);
   }


   /**
    * Notification ids taken automatically start here and only ever increase.
    */
   public static int sm_notID = 100;


   /**
    * Send a notification using the next notification id, with the text as ticker.
    */
   public static void sendNotification(String text)
   {
      // Each call takes a new id starting at 100, so earlier notifications are not replaced.
      // Passing an id already in use replaces that notification.
      sendNotification(text, sm_notID++);
   }


   /**
    * Send a notification with a ticker using the next notification id.
    */
   public static void sendNotification(String text, String titleText)
   {
      sendNotification(text, titleText, sm_notID++);
   }


   /**
    * Send a notification with the given id, with the text as ticker.
    */
   public static void sendNotification(String text, int id)
   {
      sendNotification(text, text, id);
   }


   /**
    * Don't get too carried away with the freeloading off this notification
    * method.  It should really only be used for top events in the game.
    *
    * @param text The notification text.
    * @param titleText The ticker text.
    * @param id The notification id.
    */
   public static void sendNotification(String text, String titleText, int id)
   {
      Debug.log("Sending user notification id#" + id + ": " + text);
      Debug.log("Ticker: " + titleText);

      if (GameLet.instance != null)
      {
         int icon = R.drawable.icon;

         // The timestamp is set 500 ms in the future.
         Notification notification = new Notification(icon, titleText, System.currentTimeMillis() + 500);
         Intent notificationIntent = new Intent(GameLet.instance, GameLet.class);
         // Tapping the notification opens GameLet.
         PendingIntent contentIntent = PendingIntent.getActivity(GameLet.instance, 0, notificationIntent, 0);

         notification.setLatestEventInfo(GameLet.instance, getString(R.string.app_name), text, contentIntent);
         notification.flags = Notification.FLAG_AUTO_CANCEL;   //Automatically cancel the notification when the user clicks it

         NotificationManager notificationManager = (NotificationManager) GameLet.instance.getSystemService(Context.NOTIFICATION_SERVICE);
         notificationManager.notify(id, notification);
      }
   }


   /**
    * Look up a method by reflection using the dialog callback parameter list.
    * Class names without a package are looked up in com.nordanix.android.
    *
    * @param sClass The name of the class to try and grab.
    * @param sFunc The name of the method.
    * @return The Method object; null if error occurred.
    */
   public static Method getMethod(String sClass, String sFunc)
   {
      // The default signature is a single int, which matches dialog button callbacks such as
      // quitGameCallback().
      return getMethod(sClass, sFunc, DIALOG_CALLBACK_PARAMS);
   }


   /**
    * Look up a method by reflection.  Class names without a package are
    * looked up in com.nordanix.android.
    *
    * @param sClass The name of the class to try and grab.
    * @param sFunc The name of the method.
    * @param classes A Class[] array determining the parameters.
    * @return The Method object; null if error occurred.
    */
   public static Method getMethod(String sClass, String sFunc, Class[] classes)
   {
      Class c;
      try
      {
         // A name without a dot is prefixed with "com.nordanix.android.". Only public methods can be
         // found. Lookup errors return null, and callers must handle that.
         c = Class.forName((sClass.indexOf(".") == -1 ? "com.nordanix.android." : "") + sClass);
         return c.getMethod(sFunc, classes);
      }
      catch (ClassNotFoundException cnfex)
      {
         Debug.log("Error getting method (class): " + sClass + "." + sFunc + "()", cnfex);
      }
      catch (NoSuchMethodException nsmex)
      {
         Debug.log("Error getting method (method): " + sClass + "." + sFunc + "()", nsmex);
      }
      return null;
   }


   public static boolean determineMultiTouchPossible()
   {
      // The feature check goes through reflection so this class still loads on older platforms
      // that lack hasSystemFeature().
      if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0)
      {
         Debug.log("API level too low for multi-touch.");
         return false;
      }
      else
      {
         PackageManager pm = GameLet.instance.getPackageManager();

         try
         {
            Class[] params = { Class.forName("java.lang.String") };
            Method hasSystemFeature = getMethod("android.content.pm.PackageManager", "hasSystemFeature", params);
            Boolean ret = (Boolean) hasSystemFeature.invoke(pm, new Object[] { new String("android.hardware.touchscreen.multitouch") });

            Debug.log("Multi touch possible = " + ret);
            return ret;
         }
         catch (Exception e)
         {
            Debug.log("Error with determineMultiTouchPossible", e);
            return false;
         }
      }
   }


   /**
    * Reflected stub method for android.view.MotionEvent.getPointerCount(),
    * returns 0 if API < 5.
    *
    * @param event The MotionEvent thats the first param.
    * @return The count of touch pointers, or 0 if API < 5
    */
   public static int reflectedMotionEventGetPointerCount(MotionEvent event)
   {
      if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0)
      {
         Debug.log("API level too low for getPointerCount()");
         return 0;
      }
      try
      {
         // A null parameter list looks up the no-argument method. If the lookup returns null, the
         // invoke throws, which is caught below and gives 0.
         Method getPointerCount = getMethod("android.view.MotionEvent", "getPointerCount", null);
         Integer ret = (Integer) getPointerCount.invoke(event, new Object[0]);
         return ret.intValue();
      }
      catch (Exception e)
      {
         Debug.log("Error with reflectedMotionEventGetPointerCount", e);
         return 0;
      }
   }


   /**
    * Reflected stub method for android.view.MotionEvent.getPointerId(),
    * returns 0 if API < 5.
    *
    * @param event The MotionEvent thats the first param.
    * @param pointerIndex. The index of the pointer.
    * @return The pointerId, or 0 if API < 5
    */
   public static int reflectedMotionEventGetPointerId(MotionEvent event, int pointerIndex)
   {
      if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0)
      {
         Debug.log("API level too low for getPointerId()");
         return 0;
      }
      try
      {
         Class[] params = { int.class };
         Method getPointerId = getMethod("android.view.MotionEvent", "getPointerId", params);
         Integer ret = (Integer) getPointerId.invoke(event, new Object[] { pointerIndex });
         return ret.intValue();
      }
      catch (Exception e)
      {
         Debug.log("Error with reflectedMotionEventGetPointerId", e);
         return 0;
      }
   }


   /**
    * Reflected stub method for android.view.MotionEvent.getX(),
    * returns 0 if API < 5.
    *
    * @param event The MotionEvent thats the first param.
    * @return Get the X position, or 0 if API < 5
    */
   public static int reflectedMotionEventGetX(MotionEvent event, int pointerId)
   {
      if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0)
      {
         Debug.log("API level too low for getX()");
         return 0;
      }
      try
      {
         Class[] params = { int.class };
         Method getX = getMethod("android.view.MotionEvent", "getX", params);
         Float ret = (Float) getX.invoke(event, new Object[] { pointerId });
         // The float coordinate is truncated to int, so fractions of a pixel are lost.
         return ret.intValue();
      }
      catch (Exception e)
      {
         Debug.log("Error with reflectedMotionEventGetX", e);
         return 0;
      }
   }


   /**
    * Reflected stub method for android.view.MotionEvent.getY(),
    * returns 0 if API < 5.
    *
    * @param event The MotionEvent thats the first param.
    * @return Get the Y position, or 0 if API < 5
    */
   public static int reflectedMotionEventGetY(MotionEvent event, int pointerId)
   {
      if (GameLet.instance.m_platformVersionI < ANDROID_OS_2_0)
      {
         Debug.log("API level too low for getY()");
         return 0;
      }
      try
      {
         Class[] params = { int.class };
         Method getY = getMethod("android.view.MotionEvent", "getY", params);
         Float ret = (Float) getY.invoke(event, new Object[] { pointerId });
         return ret.intValue();
      }
      catch (Exception e)
      {
         Debug.log("Error with reflectedMotionEventGetY", e);
         return 0;
      }
   }


   public static final boolean hasKeyboard()
   {
      return GameLet.instance.m_keyboardSupported;
   }


    /**
     * Force the soft keyboard to show if there is no hardware keyboard, the
     * display is in portrait mode, or bForceVisible is set.
     */
   public static void showKeyboard(boolean bForceVisible)
   {
      // The soft keyboard is shown when there is no hardware keyboard, in portrait mode, or when
      // forced. Nothing happens without GameLet.instance and GluView.instance.
      if (GameLet.instance != null && GluView.instance != null && (!GluUtil.hasKeyboard() || GluUtil.isPortraitMode() || bForceVisible))
      {
         InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
         mgr.showSoftInput(GluView.instance, InputMethodManager.SHOW_FORCED);
      }
   }


   /**
    * Try to force the keyboard to be hidden. May or may not be functional.
    */
   public static void hideKeyboard()
   {
      if (GameLet.instance != null && GluView.instance != null)
      {
         InputMethodManager mgr = (InputMethodManager) GameLet.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
         mgr.hideSoftInputFromWindow(GluView.instance.getWindowToken(), 0);
      }
   }


   public static void promptUserQuit()
   {
      Method mth = GluUtil.getMethod("GluUtil", "quitGameCallback");
      GluUtil.openModalDialog(GluUtil.getString(R.string.app_name), GluUtil.getString(R.string.IDS_QUIT_PROMPT), GluUtil.getString(R.string.IDS_YES), GluUtil.getString(R.string.IDS_NO), mth);
   }


   /**
    * Must stay public static with a single int parameter so getMethod() can find it through
    * DIALOG_CALLBACK_PARAMS. BUTTON1 is the first button, labelled Yes in promptUserQuit().
    */
   public static void quitGameCallback(int buttonID)
   {
      Debug.log("quitGameCallback: " + buttonID);
      GameLet.instance.handlerCloseModalDialog();
      if (buttonID == DialogInterface.BUTTON1)
      {
         GameLet.instance.queueDestroy();
      }
   }


   /***************************************************************************/
   /***************************************************************************/
   /***************************  FILE BACKUP UTILS  ***************************/
   /***************************************************************************/
   /***************************************************************************/

   public static final int FILE_BACKUP_SIZE_LIMIT = 100 * 1024;  //100KB

   /**
    * Matched as path suffixes during backup, restore and the empty-directory check.
    */
   public static final String[] FILES_TO_SKIP_BACKUP = new String[]
   {
      "dlstatus.dat",
      "properties.dat",
      "backupnotify.dat",
      "events.dat",
      "events-test.dat",
      "android_push_data.dat",
      "tapjoy.dat",
      "messages.txt",
      "priority.dat",
      "servers.txt",
      "session.dat",
      "crashcheck.dat",
      "alertbin.dat",
      "alertstr.txt",
      "gameset.dat",
      "library_objects.txt"
   };


   /**
    * Get the total optional file download size by summing the
    * Glu-Optional-Res-Size-N properties.  The result is cached in
    * GluDownloadResMgr.instance if available.
    *
    * @return The total optional file download size in bytes.
    */
   public static int getTotalOptionalDownloadSize()
   {
      int total;

      // A cached value of 0 counts as not computed yet, so a true total of 0 is computed again on
      // each call.
      if (GluDownloadResMgr.instance == null || GluDownloadResMgr.instance.m_totalEstimatedSize == 0)
      {
         total = 0;
         Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
         int i = 0;
         String s;
         // The keys must be numbered without gaps from 0. The first missing index ends the sum,
         // and values that fail to parse add 0.
         while ((s = ht.get("Glu-Optional-Res-Size-" + i)) != null)
         {
            total += safeParseInt(s);
            i++;
         }

         if (GluDownloadResMgr.instance != null)
         {
            //Cache it outside of the GluDownloadResMgr.instance scope if !null
            GluDownloadResMgr.instance.m_totalEstimatedSize = total;
         }
      }
      else
      {
         total = GluDownloadResMgr.instance == null ? 1 : GluDownloadResMgr.instance.m_totalEstimatedSize;
      }

      return total;
   }


   /**
    * Static function to extract the optional file count, using the cached
    * value in GluDownloadResMgr.instance if available.
    *
    * @return The file count.
    */
   public static int getOptionalFileCount()
   {
      if (GluDownloadResMgr.instance == null || GluDownloadResMgr.instance.m_totalOptionalCount == 0)
      {
         int total = 0;

         Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
         // Uses the same contiguous Glu-Optional-Res-Size-N keys as the size total.
         while (ht.get("Glu-Optional-Res-Size-" + total) != null)
         {
            total++;
         }

         if (GluDownloadResMgr.instance != null)
         {
            GluDownloadResMgr.instance.m_totalOptionalCount = total;
         }

         return total;
      }
      else
      {
         return GluDownloadResMgr.instance == null ? 0 : GluDownloadResMgr.instance.m_totalOptionalCount;
      }
   }


   /**
    * Method to retreieve string of optional download formats (file extensions)
    * for the user so recommendations can be made for downloading files with the
    * correct extensions. How informative!
    *
    * @return String containing all the file extensions of unique type separated with commas.
    */
   public static String getOptionalFileFormats()
   {
      String formats = "";
      Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;
      int i = 0, count = 0;
      String s;
      String ext;
      Object dummy = new Object();
      Hashtable<String, Object> foundHT = new Hashtable<String, Object>();
      while ((s = ht.get("Glu-Optional-Res-File-" + i)) != null)
      {
         // Each extension is listed once, in first-seen order. For example, a.mp3, b.ogg and c.mp3
         // give ".mp3, .ogg".
         if ((ext = GluUtil.getFileExtension(s)) != null && foundHT.get(ext) == null)
         {
            formats += (++count == 1 ? "." : ", .") + ext;  //Prefix each extension with '.' char.
            foundHT.put(ext, dummy);
         }
         i++;
      }
      return formats;
   }


   /**
    * Copy everything over to the SD card.
    */
   public static void backupSaveFilesToSDCard()
   {
      File dir = new File(getLocalSaveDirectory());
      File[] files = dir.listFiles();

      if (!dir.isDirectory() || files == null)
      {
         Debug.log("No game files to back up.");
      }
      else
      {
         prepareSDCard();
         File sdDir = getSDCardDir();
         if (sdDir == null)
         {
            Debug.log("Error: Could not determine SD card dir.");
         }
         else
         {
            final String sdDirPath = filePathWithEnder(sdDir.getAbsolutePath());
            for (int i = 0; i < files.length; i++)
            {
               boolean bSkip = false;

               int j;
               for (j = 0; j < FILES_TO_SKIP_BACKUP.length; j++)
               {
                  // Skip names are matched by suffix of the full path, so any file whose name ends
                  // with a listed name is also skipped.
                  if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
                  {
                     Debug.log("Backup: Skipping file: " + FILES_TO_SKIP_BACKUP[j]);
                     bSkip = true;
                     break;
                  }
               }

               if (GenSettings.SPECIAL_RES_FILENAME_ARRAY != null)
               {
                  for (j = 0; j < GenSettings.SPECIAL_RES_FILENAME_ARRAY.length; j++)
                  {
                     if (files[i].getAbsolutePath().endsWith(GenSettings.SPECIAL_RES_FILENAME_ARRAY[j]))
                     {
                        Debug.log("Backup: Skipping special res file: " + GenSettings.SPECIAL_RES_FILENAME_ARRAY[j]);
                        bSkip = true;
                        break;
                     }
                  }
               }

               // Large files, png files and directories are skipped too, after the fixed skip
               // lists.
               if (!bSkip && !shouldSkipGeneralFile(files[i], true))
               {
                  String relativeFilename = getRelativeFilename(files[i].getAbsolutePath());
                  copyFile(files[i], new File(sdDirPath + relativeFilename));
               }
            }
         }
      }
   }


   /**
    * Restore the save file from SD card if the game's save directory is empty.
    *
    * @return Indication if items were copied.
    */
   public static boolean restoreFilesFromSDCard()
   {
      Debug.log("~~restoreFilesFromSDCard");
      boolean bSomethingHappened = false;
      // Files are restored only when the save directory holds nothing but skipped or internal
      // files, so existing saves are never overwritten.
      if (isDataDirEmpty())
      {
         Debug.log("Data dir is empty. Restoring SD card backup. (if applicable)");
         File sdDir = getSDCardDir();
         if (sdDir == null)
         {
            Debug.log("Error: Could not determine SD card dir.");
         }
         else
         {
            File[] files = sdDir.listFiles();
            if (files == null)
            {
               Debug.log("No files to back up.");
            }
            else
            {
               String localSaveDirFN = filePathWithEnder(GluUtil.getLocalSaveDirectory());
               File localSaveDir = new File(localSaveDirFN);
               // The save directory is created if needed before any file is copied into it.
               if (!localSaveDir.exists())
               {
                  localSaveDir.mkdir();
               }

               for (int i = 0; i < files.length; i++)
               {
                  boolean bSkip = false;

                  int j;
                  for (j = 0; j < FILES_TO_SKIP_BACKUP.length; j++)
                  {
                     if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
                     {
                        Debug.log("Backup: Skipping file: " + FILES_TO_SKIP_BACKUP[j] + " (us3r h4x0r phail?)");
                        bSkip = true;
                        break;
                     }
                  }

                  if (GenSettings.SPECIAL_RES_FILENAME_ARRAY != null)
                  {
                     for (j = 0; j < GenSettings.SPECIAL_RES_FILENAME_ARRAY.length; j++)
                     {
                        if (files[i].getAbsolutePath().endsWith(GenSettings.SPECIAL_RES_FILENAME_ARRAY[j]))
                        {
                           Debug.log("Backup: Skipping file: " + GenSettings.SPECIAL_RES_FILENAME_ARRAY[j] + " (us3r h4x0r phail?)");
                           bSkip = true;
                           break;
                        }
                     }
                  }

                  if (!bSkip && !shouldSkipGeneralFile(files[i], true))
                  {
                     String relativeFilename = getRelativeFilename(files[i].getAbsolutePath());
                     copyFile(files[i], new File(localSaveDirFN + relativeFilename));
                     bSomethingHappened = true;
                  }
               }
            }
         }
      }
      return bSomethingHappened;
   }


   /**
    * Method returning value if the local data directory is empty except for our internal files.
    *
    * @return The value true if the directory is verifiably empty.
    */
   public static boolean isDataDirEmpty()
   {
      File dir = new File(GluUtil.getLocalSaveDirectory());
      if (!dir.isDirectory())
      {
         Debug.log("Local save dir doesn't exist.");
         return true;
      }
      else
      {
         File[] files = dir.listFiles();
         if (files == null || files.length == 0)
         {
            Debug.log("Local save dir has no files.");
            return true;
         }

         int skipCount = 0;
         for (int i = 0; i < files.length; i++)
         {
            if (shouldSkipGeneralFile(files[i], false))
            {
               skipCount++;
            }
            else
            {
               for (int j = 0; j < FILES_TO_SKIP_BACKUP.length; j++)
               {
                  if (files[i].getAbsolutePath().endsWith(FILES_TO_SKIP_BACKUP[j]))
                  {
                     skipCount++;
                     break;
                  }
               }
            }
         }

         // The directory counts as empty when every file in it is either a general-skip file or on
         // FILES_TO_SKIP_BACKUP.
         return skipCount == files.length;
      }
   }


   /**
    * Private helper function to filter out extra files.
    *
    * @param f File to check
    * @return If the file SHOULD be skipped in the backup.
    */
   private static boolean shouldSkipGeneralFile(File f, boolean bPrintDebug)
   {
      final String absp = f.getAbsolutePath();

      // Files over FILE_BACKUP_SIZE_LIMIT (100 KB) are never backed up or restored.
      if (f.length() > FILE_BACKUP_SIZE_LIMIT)
      {
         if (bPrintDebug)
         {
            Debug.log("Skipping large file(" + f.length() + " bytes): " + absp);
         }
         return true;
      }
      else
      if (absp.endsWith(".png"))
      {
         if (bPrintDebug)
         {
            Debug.log("Skipping png file (only used by features like NetAlert): " + absp);
         }
         return true;
      }
      else
      if (f.isDirectory())
      {
         if (bPrintDebug)
         {
            Debug.log("Skipping directory (we don't back up those): " + absp);
         }
         return true;
      }
      else
      {
         return false;
      }
   }


   /**
    * Method to disclose how the data backup to the user's SD card works if
    * not already seen.
    */
   public static void discloseDataBackupPolicy()
   {
      //Check for the backupnotify.dat file; show the disclosure if it's missing.
      File f = new File(filePathWithEnder(getLocalSaveDirectory()) + "backupnotify.dat");
      // A backupnotify.dat of exactly one byte means the disclosure has been shown already. A
      // missing file or any other length shows it again.
      if (!f.exists() || f.length() != 1)
      {
         openModalDialog(null, String.format(getString(R.string.IDS_BACKUP_DISCLOSURE), getString(R.string.app_name), getString(R.string.app_name), "/sdcard/glu/toyshop"), getString(R.string.IDS_OK));
         writeBackupNotifyFile();
      }
   }


   public static void notifyUserOfDataRestore()
   {
      openModalDialog(null, String.format(getString(R.string.IDS_RESTORE_OCCURED), getString(R.string.app_name)), getString(R.string.IDS_OK));
      writeBackupNotifyFile();
   }


   private static void writeBackupNotifyFile()
   {
      File f = new File(filePathWithEnder(getLocalSaveDirectory()) + "backupnotify.dat");
      // Writes the one-byte marker that discloseDataBackupPolicy() checks for.
      if (!f.exists() || f.length() != 1)
      {
         try
         {
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write(1);
            fos.close();
         }
         catch (Exception ex)
         {
            Debug.log("Cannot write the one byte file backupnotify.dat. That's not good.", ex);
         }
      }
   }

}
