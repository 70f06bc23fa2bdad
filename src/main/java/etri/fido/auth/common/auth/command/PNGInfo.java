package etri.fido.auth.common.auth.command;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;

import java.util.Arrays;

/**
* <pre>
* How to Use : 
* PNGInfo pngInfo =  PNGInfo.decode(byte[]);
* </pre>
*/

public class PNGInfo {
	
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	private PalletteInfo[] pallettes;

	/**
	 * TLV를 decode한다.
	 * @param tlv
	 * @return
	 * @throws AuthException
	 */
	public static PNGInfo decode(byte[] tlv) throws AuthException
	{
		try {
			// Layout after the 4-byte tag and length: width (4), height (4), then five single
			// bytes, then zero or more 6-byte palette entries from offset 17.
			PNGInfo displayPNG =  new PNGInfo();
			
			if(tlv==null) throw new AuthException();
			
			// 1. Tag_UAFV1_Display_PNG_Characteristics_Descriptor(10251)과 일치하는지 체크
			short tag = TLVHelper.getTag(tlv,0);
			if(tag != 10251) throw new AuthException();
			
			//length 읽기
			short length = TLVHelper.getLength(tlv, 2);
			// Counts the 13 fixed bytes so the remainder of the declared length can be split into
			// palette entries.
			short accuLength = 0;
			
			// 2. width 디코딩
			int width = TLVHelper.getIntValue(tlv, 4);
			displayPNG.setWidth(width);
			accuLength += 4;
			
			// 3. height 디코딩
			int height = TLVHelper.getIntValue(tlv, 8);
			displayPNG.setHeight(height);
			accuLength += 4;
			
			// 4. bitDepth 디코딩
			displayPNG.setBitDepth(tlv[12]);
			accuLength += 1;
			
			// 5. colorType 디코딩
			displayPNG.setColorType(tlv[13]);
			accuLength += 1;
			
			// 6. compression 디코딩
			displayPNG.setCompression(tlv[14]);
			accuLength += 1;
			
			// 7. filter 디코딩
			displayPNG.setFilter(tlv[15]);
			accuLength += 1;
			
			// 8. interlace 디코딩
			displayPNG.setInterlace(tlv[16]);
			accuLength += 1;
			
			/**
			 * 9. plte 디코딩
			 * length가 accuLength와 같아진다면, plte는 존재하지 않는 것이다.
			 * 남은 길이가 6의 배수가 아니면 TLV가 비정상이기 때문에 에러를 올린다.
			 */
			if(length == accuLength){
				displayPNG.setPallettes(null);
				return displayPNG;
			}else{
				// Example: a length of 25 leaves 12 bytes, which is two entries; a length of 20
				// leaves 7 and is rejected.
				if( length < accuLength || (length-accuLength)%6 != 0) throw new AuthException();
			}
			
			//plte가 배열로 들어옴, 각 plte는 6바이트이다.
			int plteLength = (length - accuLength)/6;
			// PalletteInfo배열을 만든다.
			PalletteInfo[] pltes = new PalletteInfo[plteLength];
			// pos 위치 설정 (초기값 plte[0]의 r값 위치)
			int pos = 17;
			for(int i=0; i<plteLength; i++){
				PalletteInfo plte = new  PalletteInfo();
				
				// r값 가져와서 set
				short value = TLVHelper.getShortValue(tlv, pos);
				plte.setR(value);
				pos +=2;
				
				// g값 가져와서 set
				value = TLVHelper.getShortValue(tlv, pos);
				plte.setG(value);
				pos +=2;
				
				// b값 가져와서 set
				value = TLVHelper.getShortValue(tlv, pos);
				plte.setB(value);
				pos +=2;
				
				//pltes 배열에 설정
				pltes[i] = plte;
			}
			//displayPNG객체에 pltes  배열 설정
			displayPNG.setPallettes(pltes);
			return displayPNG;
		} catch (IndexOutOfBoundsException ex) {
			throw new AuthException();
		}
	}

	/**
	 * Object를 TLV로 인코딩하기 위해, V의 길이를 구한다.
	 * @return
	 */
	int calcVSize() {
		// Example: with 3 palette entries this returns 13 + 18 = 31, and encode() allocates 35
		// bytes.
		int length = 13;
		// 고정 길이로 width, height : 4, 4 ... 총 8개의 바이트
		// + bitDepth, colorType, compression, filter, interlace 각 1개의 바이트
		// 총 13개의 바이트를 가지게 된다.
		if(pallettes == null){
			return length;
		}else{
			length += (6*pallettes.length);
			// plte의 경우 6*plte배열의길이로 바이트 할당이 되게 된다.
			// r, g, b 각 2byte로 구성이 되기 때문에 2byte * 3 => 6byte로 된다.
			return length;
		}
	}
	
	/**
	 * 현재 객체를 TLV로 변환해서 반환한다.
	 * @return TLV(byte[])
	 * @throws AuthException
	 */
	public byte[] encode() throws AuthException
	{
		try {
			int length = calcVSize();
			// The length is cast to short when written, so the value portion must fit within a
			// signed 16-bit length.
			byte[] tlv = new byte[4+length]; //4 => T(2byte) + L(2byte)
			
			// 1. Tag_UAFV1_Display_PNG_Characteristics_Descriptor tag 값 할당
			TLVHelper.setTag((short)10251, tlv, 0);
			
			// 2. Display_PNG_Characteristics_Descriptor의 length 값 할당
			TLVHelper.setLength((short)length,tlv,2);
			
			// 3. width값 할당
			TLVHelper.setIntValue(width, tlv, 4);
			
			// 4. height값 할당
			TLVHelper.setIntValue(height, tlv, 8);
			
			// 5. bitDepth값 할당
			tlv[12] = bitDepth;
			
			// 6. colorType값 할당
			tlv[13] = colorType;
			
			// 7. compression값 할당
			tlv[14] = compression;
			
			// 8. filter값 할당
			tlv[15] = filter;
			
			// 9. interlace값 할당
			tlv[16] = interlace;
			
			// A null palette array and an empty one both encode with no palette bytes, and both
			// decode as null pallettes.
			if(pallettes == null){
				return tlv;
			}else{
				int pos = 17;
				// Each element must be non-null, because its getters are called directly.
				for(int i=0; i<pallettes.length; i++){
					//plte는 r, g, b 각 2byte로 항상 6byte가 된다.
					
					// 9-1. r값 설정
					TLVHelper.setShortValue(pallettes[i].getR(), tlv, pos);
					pos += 2;
					
					// 9-2. g값 설정
					TLVHelper.setShortValue(pallettes[i].getG(), tlv, pos);
					pos += 2;
					
					// 9-3. b값 설정
					TLVHelper.setShortValue(pallettes[i].getB(), tlv, pos);
					pos += 2;
				}
				return tlv;
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new AuthException();
		}
	}

	//getter & setter
	public byte getBitDepth() {
		return bitDepth;
	}

	public byte getColorType() {
		return colorType;
	}

	public byte getCompression() {
		return compression;
	}

	public byte getFilter() {
		return filter;
	}

	public int getHeight() {
		return height;
	}

	public byte getInterlace() {
		return interlace;
	}
	
	public PalletteInfo[] getPallettes() {
		return pallettes;
	}

	public int getWidth() {
		return width;
	}
	
	public void setBitDepth(byte bitDepth) {
		this.bitDepth = bitDepth;
	}

	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}

	public void setCompression(byte compression) {
		this.compression = compression;
	}

	public void setFilter(byte filter) {
		this.filter = filter;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setInterlace(byte interlace) {
		this.interlace = interlace;
	}

	public void setPallettes(PalletteInfo[] pallettes) {
		this.pallettes = pallettes;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("DisplayPNGCharacteristicsDescriptor [width=").append(width)
				.append(", height=").append(height).append(", bitDepth=").append(bitDepth).append(", colorType=")
				.append(colorType).append(", compression=").append(compression).append(", filter=").append(filter)
				.append(", interlace=").append(interlace).append(", plte=").append(Arrays.toString(pallettes))
				.append("]").toString();
	}
	
}
