package com.braranex.nearme;

import java.io.Serializable;

/**
 * Used for storage of account details - DO NOT RENAME OR CHANGE THIS (unless intending to change backward compatibility)
 *
 */
public class AccountDetails implements Serializable {
	/**
	 * Instances are read back from storage. Changing this UID or the fields breaks reading data
	 * saved earlier.
	 */
	private static final long serialVersionUID = 1L;
	public String email = null;
	public String password = null;
	public long expiryTime = 0;
}
