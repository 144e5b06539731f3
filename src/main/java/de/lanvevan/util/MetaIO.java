package de.lanvevan.util;

import java.util.Map;

/**
 * The MetaIO header of an image: its "key = value" entries, as in an .mhd file.
 */
public class MetaIO {
	/**
	 * The map passed in, not a copy, so changes made through Image or the caller's map show here.
	 */
	public Map<String, String> m_Entries;

	public MetaIO(Map<String, String> entries) {
		m_Entries = entries;
	}

	/** MET_USHORT or MET_UCHAR */
	public String getElementType() {
		return m_Entries.get("ElementType");
	}
}
