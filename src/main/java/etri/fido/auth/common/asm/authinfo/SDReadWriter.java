/*
 * Moves authenticator data between SD card files and memory: it reads metadata JSON into a
 * MetadataStatement, embeds an icon file into it as a PNG data URI, and writes metadata text or
 * raw wrap-key bytes out. Failures come back as false or null, and every method is
 * package-private.
 */
package etri.fido.auth.common.asm.authinfo;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;
import etri.fido.auth.common.uaf.utility.Base64Helper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

public class SDReadWriter {
	private static final String TAG = SDReadWriter.class.getSimpleName();
	
	// SD card 에 있는 아이콘 파일을 읽어서 MetadataStatement에 인코딩 함
	static boolean readIconIntoMetadata(String file, MetadataStatement metadata) {
		byte[] baIcon = AndroidFileHelper.inputSDFile(file);
		if (baIcon == null) {
			if (FIDODebug.Debug) Logger.d(TAG, "아이콘 파일 읽기가 실패함");
			return false;
		}
		
		String encodeIcon = Base64Helper.encodeToString(baIcon);
		// The metadata is changed only after the file read succeeds, so on failure the existing
		// icon stays as it was.
		metadata.setIcon("data:image/png;base64," + encodeIcon);
		
		return true;
	}
	
	// SD card에 있는 메타데이터 파일을 읽음
	static MetadataStatement readMetadata(String file) {
		// SD card 메타데이터 파일 읽음
		String strMetadata = AndroidFileHelper.readSDFile(file,"UTF-8");
		if (strMetadata == null) {
			if (FIDODebug.Debug) Logger.d(TAG, "메타데이타 파일 읽기에 실패함");
			return null;
		}
		
		MetadataStatement metadata = null;
		// Parse errors are swallowed here, so a null return means either that the file could not
		// be read or that its JSON was invalid.
		try {
			metadata = MetadataStatement.fromJSON(strMetadata);
		} catch (Exception se) {
			se.printStackTrace();
		}
		return metadata;
	}
	
	// SD card에 메타데이타를 저장함
	static boolean writeMetadata(String metadata, String file) {
		if (!AndroidFileHelper.writeSDFile(metadata, file, "UTF-8")) {
			if (FIDODebug.Debug) Logger.d(TAG, "메타데이타 파일 쓰기에 실패함");
			return false;
		}
		return true;
	}
	
	// SD card에 wrap key를 씀
	static boolean writeWrapKey(byte[] wrapkey, String file) {
		if (!AndroidFileHelper.outputSDFile(wrapkey, file)) {
			if (FIDODebug.Debug) Logger.d(TAG, "wrap key 쓰기에 실패함");
			return false;
		}
		return true;
	}
}
