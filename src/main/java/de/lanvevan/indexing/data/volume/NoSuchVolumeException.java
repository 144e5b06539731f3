package de.lanvevan.indexing.data.volume;

/**
 * Exception which gets thrown if the volume could not be retrieved from the
 * database.
 *  
 */
public class NoSuchVolumeException extends Exception {
	private static final long serialVersionUID = -6345561787175527515L;

	/**
	 * Creates the new exception with the message.
	 * 
	 * @param volume_identification
	 *            the volume_identification
	 */
	public NoSuchVolumeException(String volume_identification) {
		// The message names the missing volume and asks for it to be inserted into the database.
		super("Volume '" + volume_identification + "' could not be found. "
				+ "Please insert it into the database.");
	}
}
