/*
 * Reads and writes whole files under the external storage root, as raw bytes or as text in a given
 * charset, and appends single lines. Every public method funnels into the private write or
 * inputSDFile helpers. Those helpers resolve the name against external storage, log failures
 * through Logger, and report them as false or null instead of throwing.
 */
package etri.fido.auth.common.auth.utility;

import android.os.Environment;

import com.vp.fido.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 외부 저장소(SD card)의 파일을 읽고 쓰는 함수모음 클래스
 */
public class AndroidFileHelper {
	private static final String TAG = AndroidFileHelper.class.getSimpleName();

	/**
	 * fileName is taken relative to the external storage directory, so "a/b.txt" resolves below
	 * it; nothing here creates missing parent directories.
	 */
	private static File getSDFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), fileName);
	}

	/**
	 * append true adds data to the end of an existing file, false truncates it first; the stream
	 * is closed in finally even when the write fails, and a close error is ignored.
	 */
	private static boolean write(byte[] data, String fileName, boolean append) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(getSDFile(fileName), append);
			os.write(data);
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "파일 쓰기 에러 (" + fileName + ") " + e.getMessage());
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// SD card에 바이트 배열을 파일로 저장
	public static boolean outputSDFile(byte[] data, String fileName) {
		return write(data, fileName, false);
	}

	// SD card에 문자열을 파일로 저장
	public static boolean writeSDFile(String text, String fileName, String charset) {
		try {
			return write(text.getBytes(charset), fileName, false);
		} catch (Exception e) {
			Logger.e(TAG, "파일 쓰기 에러 (" + fileName + ") " + e.getMessage());
			return false;
		}
	}

	// SD card 파일에 한 줄을 덧붙임
	public static boolean appendSDFile(String fileName, String line) {
		try {
			// Each call writes the line plus "\n" in UTF-8, so two calls with "a" and "b" leave
			// "a\nb\n" at the end of the file.
			return write((line + "\n").getBytes("UTF-8"), fileName, true);
		} catch (Exception e) {
			Logger.e(TAG, "파일 쓰기 에러 (" + fileName + ") " + e.getMessage());
			return false;
		}
	}

	// SD card 파일을 바이트 배열로 읽음, 실패하면 null
	public static byte[] inputSDFile(String fileName) {
		InputStream is = null;
		try {
			is = new FileInputStream(getSDFile(fileName));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads in 4096-byte chunks until read stops returning data, so a file of any size is
			// gathered into bos.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} catch (Exception e) {
			Logger.e(TAG, "파일 읽기 에러 (" + fileName + ") " + e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	// SD card 파일을 문자열로 읽음, 실패하면 null
	public static String readSDFile(String fileName, String charset) {
		byte[] data = inputSDFile(fileName);
		// A read failure has already been logged by inputSDFile, so null is passed on without a
		// second log.
		if (data == null)
			return null;
		try {
			return new String(data, charset);
		} catch (Exception e) {
			Logger.e(TAG, "파일 읽기 에러 (" + fileName + ") " + e.getMessage());
			return null;
		}
	}
}
