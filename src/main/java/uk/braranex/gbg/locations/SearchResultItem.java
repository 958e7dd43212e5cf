/*
 * An immutable pair of reference id and location type that can be put into an Intent.
 */
package uk.braranex.gbg.locations;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pub or brewery found by a search, passed between activities.
 */
public class SearchResultItem implements Parcelable {
	private final int mRefId;
	private final LocationType mType;

	public SearchResultItem(int refId, LocationType type) {
		mRefId = refId;
		mType = type;
	}

	public int getRefId() {
		return mRefId;
	}

	public LocationType getType() {
		return mType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRefId);
		// The type is written as its ordinal and read back through LocationType.values(), so both
		// ends must share the enum order. A null type throws here.
		dest.writeInt(mType.ordinal());
	}

	public static final Parcelable.Creator<SearchResultItem> CREATOR = new Parcelable.Creator<SearchResultItem>() {
		public SearchResultItem createFromParcel(Parcel in) {
			// Reads in the order writeToParcel wrote: id first, then type.
			return new SearchResultItem(in.readInt(), LocationType.values()[in.readInt()]);
		}

		public SearchResultItem[] newArray(int size) {
			return new SearchResultItem[size];
		}
	};
}
