/*
 * Holds account fields and writes them itself through Externalizable. The stream starts with a
 * format version so that readExternal can choose which fields to expect.
 */
package com.braranex.nearme;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AccountDetailsFull implements Externalizable {
	private static final long classVersion = 1;
	private static final long serialVersionUID = 1L;
	
	public String email = null;
	public String password = null;
	public long expiryTime = 0;
	public long legacyUID = 0;

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long version = in.readLong();

		// Fields are read in exactly the order writeExternal writes them. A version below 1 leaves
		// every field at its default.
		if (version >= 1) {
			email = (String) in.readObject();
			password = (String) in.readObject();
			expiryTime = in.readLong();
			legacyUID = in.readLong();
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(classVersion);
		out.writeObject(email);
		out.writeObject(password);
		out.writeLong(expiryTime);
		out.writeLong(legacyUID);
	}
}
