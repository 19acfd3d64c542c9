package elleria;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a whole dBASE III table in the constructor. Every record is kept, deleted ones too, so
 * record i stays row i. N and F fields become NumberDataCells, the rest TextDataCells with the
 * padding trimmed.
 */
public class DbfInputStream {
	private String[] columnNames;
	private byte[] types;
	private ArrayList<ArrayList<DataCell>> records;
	
	public DbfInputStream(InputStream is) throws IOException {
		LittleEndianInputStream dis = new LittleEndianInputStream(is);
		dis.skipBytes(4); // version and date of last update
		int numRecords = dis.readLEInt();
		int headerLength = Short.toUnsignedInt(Short.reverseBytes(dis.readShort()));
		int recordLength = Short.toUnsignedInt(Short.reverseBytes(dis.readShort()));
		dis.skipBytes(20);
		
		// 32 bytes a field descriptor, then a 0x0D terminator
		int numFields = (headerLength - 33) / 32;
		columnNames = new String[numFields];
		types = new byte[numFields];
		int[] lengths = new int[numFields];
		byte[] descriptor = new byte[32];
		for (int i = 0; i < numFields; i++) {
			dis.readFully(descriptor);
			int nameLength = 0;
			while (nameLength < 11 && descriptor[nameLength] != 0) {
				nameLength++;
			}
			columnNames[i] = new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim();
			types[i] = descriptor[11];
			lengths[i] = descriptor[16] & 0xff;
		}
		dis.skipBytes(headerLength - 32 - 32 * numFields);
		
		records = new ArrayList<ArrayList<DataCell>>(numRecords);
		byte[] record = new byte[recordLength];
		for (int r = 0; r < numRecords; r++) {
			dis.readFully(record);
			ArrayList<DataCell> row = new ArrayList<DataCell>(numFields);
			int pos = 1; // deletion flag
			for (int i = 0; i < numFields; i++) {
				String text = new String(record, pos, lengths[i], StandardCharsets.ISO_8859_1).trim();
				if (types[i] == 'N' || types[i] == 'F') {
					row.add(new NumberDataCell(new TextDataCell(text).getDouble()));
				}
				else {
					row.add(new TextDataCell(text));
				}
				pos += lengths[i];
			}
			records.add(row);
		}
	}
	
	public String[] getColumnNames() {
		return columnNames;
	}
	
	public byte[] getTypes() {
		return types;
	}
	
	public ArrayList<ArrayList<DataCell>> getRecords() {
		return records;
	}
}
