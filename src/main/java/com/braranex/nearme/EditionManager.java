/*
 * Builds and holds the editions a user can open, from the database's latest edition number and the
 * account's subscription and legacy status. Index zero always holds the latest edition, marked
 * Full for subscribers and Taster otherwise. A 2012 archive entry is added only for legacy
 * accounts. The list is replaced on each update call.
 */
package com.braranex.nearme;

import java.util.ArrayList;
import java.util.List;

public class EditionManager {
	static final int OLDVALUE_2012 = 1;
	static final int OLDVALUE_2011 = 2;
	static final int OLDVALUE_CURRENT = 0;

	private List<DataSet> mEditions;

	EditionManager(DataBaseHelper db, AccountInformation account) {
		update(db, account);
	}

	void update(final DataBaseHelper db, final AccountInformation account) {
		final int latest = db.getLatestEdition();

		mEditions = new ArrayList<DataSet>();
		final boolean hasSubscription = account.hasValidSubscription();
		final boolean hasLegacy = account.hasLegacyUID();

		// address zero has the latest edition
		mEditions.add(new DataSet(latest, DataSet.LatestType.Latest,
				(hasSubscription ? DataSet.AccessType.Full : DataSet.AccessType.Taster)));

		if (hasLegacy) {
			mEditions.add(new DataSet(2012, DataSet.LatestType.Archive, DataSet.AccessType.Full));
		}
	}

	/**
	 * Stored codes 1 and 2 become the years 2012 and 2011 before the search, and code 0 returns
	 * the latest edition directly; any other value is matched as a year as it stands.
	 */
	DataSet editionForYear(int year) {
		// old stored values are mapped to their edition years
		switch (year) {
		case (OLDVALUE_2012):
			year = 2012;
			break;
		case (OLDVALUE_2011):
			year = 2011;
			break;
		case (OLDVALUE_CURRENT):
			return mEditions.get(0);
		}
		for (final DataSet ds : mEditions) {
			if (ds.getEdition() == year) return ds;
		}

		// No matching entry gives null, e.g. year 2011 unless the latest edition is 2011.
		return null;
	}

	final List<DataSet> getEditions() {
		return mEditions;
	}

	DataSet getLatestEdition() {
		return mEditions.get(0);
	}
}
