package de.lanvevan.util;

import java.io.File;
import java.util.Map;

/**
 * An image held in memory, one array per slice, with its MetaIO header. The element type
 * follows the data given: short slices are MET_USHORT, byte slices MET_UCHAR.
 */
public class Image {
	private MetaIO metaIO;
	private short[][] shortData;
	private byte[][] byteData;
	private String filePath;

	/**
	 * Writes ElementType into the given map, which becomes the header itself, so the caller's map
	 * changes too.
	 */
	public Image(short[][] slices, Map<String, String> entries) {
		shortData = slices;
		entries.put("ElementType", "MET_USHORT");
		metaIO = new MetaIO(entries);
	}

	public Image(byte[][] slices, Map<String, String> entries) {
		byteData = slices;
		entries.put("ElementType", "MET_UCHAR");
		metaIO = new MetaIO(entries);
	}

	public MetaIO getMetaIO() {
		return metaIO;
	}

	/** the DimSize entry: {x, y, z} */
	public int[] getDimension() {
		// Fractions are cut off by the cast.
		double[] d = getTriple("DimSize");
		return new int[] {(int)d[0], (int)d[1], (int)d[2]};
	}

	/** the Offset entry */
	public double[] getOrigin() {
		return getTriple("Offset");
	}

	private double[] getTriple(String key) {
		// Splits on runs of whitespace: "64 64 6" gives {64, 64, 6}. A missing key or fewer than
		// three values throws.
		String[] split = metaIO.m_Entries.get(key).trim().split("\\s+");
		return new double[] {Double.parseDouble(split[0]), Double.parseDouble(split[1]), Double.parseDouble(split[2])};
	}

	/** the slices of a MET_USHORT image, null otherwise */
	public short[][] getShortData() {
		return shortData;
	}

	/** the slices of a MET_UCHAR image, null otherwise */
	public byte[][] getByteData() {
		return byteData;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		// null without a path.
		return filePath == null ? null : new File(filePath).getName();
	}
}
