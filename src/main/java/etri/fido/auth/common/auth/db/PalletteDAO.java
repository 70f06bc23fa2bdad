/*
 * Provides the SQL to drop and create pallettetbl, and reads its columns from a positioned Cursor
 * by name.
 */
package etri.fido.auth.common.auth.db;

import android.database.Cursor;

public class PalletteDAO {
	public static final String Table_Name = "pallettetbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_R = "r";
	public static final String Col_G = "g";
	public static final String Col_B = "b";
	
	public static String getDropTableStatement(){
		return "DROP TABLE IF EXISTS "+Table_Name;
	}
	
	/**
	 * No primary key is declared, so one (aaid, seq) pair can have many r, g, b rows. That pair
	 * must match a pngtbl key, and deleting the pngtbl row is declared to cascade here.
	 */
	public static String getCreateStatement(){
		return "CREATE TABLE "+Table_Name+" ( "+Col_AAID+" BLOB(9) NOT NULL, "+Col_Seq+" INTEGER NOT NULL, "+Col_R+" SHORT NOT NULL, "+Col_G+" SHORT NOT NULL, "+Col_B+" SHORT NOT NULL,"+" "
				+"CONSTRAINT aaid_seq_foreignkey FOREIGN KEY("+Col_AAID+", "+Col_Seq+") REFERENCES pngtbl("+Col_AAID+", "+Col_Seq+")"+" ON DELETE CASCADE" +");";
	}
	
	public static byte [] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	
	/**
	 * SHORT gives these columns NUMERIC affinity, so the color values come back as integers
	 * through getShort.
	 */
	public static short getB(Cursor c){
		return c.getShort(c.getColumnIndex(Col_B));
	}
	
	public static short getG(Cursor c){
		return c.getShort(c.getColumnIndex(Col_G));
	}
	public static short getR(Cursor c){
		return c.getShort(c.getColumnIndex(Col_R));
	}
	
	public static int getSeq(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Seq));
	}
}
