/*
 * Provides the SQL to drop and create pngtbl, and reads its columns from a positioned Cursor by
 * name. Rows hang off an authenticatortbl row through aaid, and PalletteDAO's table references
 * this table's (aaid, seq) key, so deleting an authenticator is declared to cascade through pngtbl
 * into the palette rows.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class PNGDAO {
	public static final String Table_Name = "pngtbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_Width = "width";
	public static final String Col_Height = "height";
	public static final String Col_BitDepth = "bitdepth";
	public static final String Col_ColorType = "colortype";
	public static final String Col_Compression = "compression";
	public static final String Col_Filter = "filter";
	public static final String Col_Interlace = "interlace";
	
	
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS "+Table_Name;
	}
	
	/**
	 * The primary key (aaid, seq) gives each authenticator any number of entries, one per seq. The
	 * five header values are BLOB(1) columns, while width and height are INTEGER.
	 */
	public static String getCreateStatement(){
		return "CREATE TABLE "+Table_Name+" ( "+Col_AAID+" BLOB(9) NOT NULL" +
				" CONSTRAINT "+Col_AAID+"_foreignkey"+
				" REFERENCES authenticatortbl("+Col_AAID+")"+" ON DELETE CASCADE,"+Col_Seq+" INTEGER NOT NULL, "+Col_Width+" INTEGER NOT NULL, "+Col_Height+" INTEGER NOT NULL, "		
				+Col_BitDepth+" BLOB(1) NOT NULL, "+Col_ColorType+" BLOB(1) NOT NULL, "				
				+Col_Compression+" BLOB(1) NOT NULL, "+Col_Filter+" BLOB(1) NOT NULL, "+Col_Interlace+" BLOB(1) NOT NULL, CONSTRAINT sqlite_autoindex_pngtbl_1 "
				+"PRIMARY KEY ("+Col_AAID+", seq)" +");";
	}
	
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	
	/**
	 * Returns element 0 of the blob. This getter and the other single-byte getters require the
	 * stored value to have at least one byte.
	 */
	public static byte getBitDepth(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_BitDepth))[0];
	}
	
	public static byte getColorType(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_ColorType))[0];
	}
	
	public static byte getCompression(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_Compression))[0];
	}
	
	public static byte getFilter(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_Filter))[0];
	}
	
	public static int getHeight(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Height));
	}
	
	public static byte getInterlace(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_Interlace))[0];
	}
	
	public static int getSeq(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Seq));
	}
	
	public static int getWidth(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Width));
	}
}
