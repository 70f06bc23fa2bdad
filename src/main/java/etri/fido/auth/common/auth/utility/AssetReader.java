package etri.fido.auth.common.auth.utility;

import android.content.Context;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.uaf.metadata.MetadataStatement;
import etri.fido.auth.common.uaf.utility.Base64Helper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * 메타데이타 문을 읽는 기능을 하는 클래스 
 * 
 */

public class AssetReader {
	private static final String TAG = AssetReader.class.getSimpleName();	

	/**
	 * Returns null when opening or reading fails, and also null for an empty asset, because the
	 * buffer is only allocated when available() is above zero.
	 */
	public static byte[] inputAsset(Context context, String filename)
	{
		InputStream fis = null;
		byte[] data = null;

		try{
			fis = context.getAssets().open(filename);
			if(fis != null && fis.available() > 0){
				data = new byte[fis.available()];
				// A single read call is trusted to fill the whole buffer; the returned count is
				// not checked, so a short read leaves trailing zero bytes.
				fis.read(data, 0, data.length);
				fis.close();
				fis = null;
			}
		}
		catch(Exception ex){
			// The file name sits inside the string literal, so the log shows the literal text
			// rather than the actual name.
			Logger.v(TAG, "파일 읽기 에러 ( + filename +) " + ex.getMessage());
			return null;
		}
		return data;
	}

	// 에셋에서 파일 읽기
	private static String readAsset(Context context, String filename, String charSet)
	{	
		StringBuffer	sb = new StringBuffer();;
		InputStream		fis					= null;
		InputStreamReader	isr				= null;
		BufferedReader	reader				= null;

		try{
			fis = context.getAssets().open(filename);
			isr = new InputStreamReader(fis, charSet);
			reader = new BufferedReader(isr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		}
		catch(Exception ex){
			Logger.v(TAG, "파일 읽기 에러 ( + filename +) " + ex.getMessage());
			return null;
		}
		
		finally{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 에셋의 아이콘 파일을 읽어 MetadataStatement에 아이콘 문자열로 설정하는 함수
	 *
	 * @param    context				- 에셋에 접근하기 위해 필요한 컨텍스트
	 * @param    fileName			- 아이콘 파일이 있는 이름
	 * @param    metadata 			- 아이콘 문자열을 설정할 MetadataStatement
	 */
	public static boolean readIconIntoMetadata(Context context, String fileName, MetadataStatement metadata)
	{  
		byte[] baIcon = inputAsset(context, fileName);
		if(baIcon ==null)
		{
			if ( FIDODebug.Debug )
				Logger.d(TAG, "아이콘 파일 읽기가 실패함");
			return false;
		}
		String base64Logo = Base64Helper.encodeToString(baIcon);
		metadata.setIcon("data:image/png;base64,"+base64Logo);
		return true;
	}

	/**
	 * Metadata를 담고 있는 문서에서 MetadataStatement 객체를 생성해주는 함수
	 *
	 * @param    context				- 메타데이타를 생성하기 위해 필요한 컨텍스트
	 * @param    fileName			- 메타데이타 파일이 있는 이름
	 * @return   MetadataStatement	- 메타데이타에 있는 정보(아이콘 문자열 제외)를 갖는 MetadataStatemne
	 */
	public static MetadataStatement readMetadata(Context context, String fileName)
	{  
		String strMetadata = readAsset(context, fileName, "UTF-8");

		if(strMetadata ==null)
		{
			if ( FIDODebug.Debug ) 
				Logger.d(TAG, "메타데이타 파일 읽기에 실패함");
			return null;
		}

		MetadataStatement metadata = null;
		try {
			metadata = MetadataStatement.fromJSON(strMetadata);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return metadata;
	}

	
}
