/*
 * Holds one edition year, whether it is the latest, and whether access is full or taster;
 * DataBaseHelper reads the edition number through getEdition to build its edition filter.
 */
package com.braranex.nearme;

/**
 * Describes a specific edition (year)
 *
 */
class DataSet {
    enum LatestType { Latest, Archive }
    enum AccessType { Full, Taster }

    private LatestType mIsLatest;
    private AccessType mIsTaster;
    private int mEdition;

    DataSet(int year, LatestType isLatest, AccessType isTaster) {
        mEdition = year;
        mIsLatest = isLatest;
        mIsTaster = isTaster;
    }

    DataSet(DataSet other) {
        mEdition = other.mEdition;
        mIsLatest = other.mIsLatest;
    }

    public final boolean isLatest() { return mIsLatest == LatestType.Latest; }
    public final boolean isFull() { return mIsTaster == AccessType.Full; }
    public final boolean isTaster() { return mIsTaster == AccessType.Taster; }
    public final int getEdition() { return mEdition; }

    @Override
    public final String toString() {
        // Gives for example "Latest (2018)"; any other mIsLatest value shows "Legacy" with the
        // year.
        return isLatest() ? "Latest ("+mEdition+")" : "Legacy ("+mEdition+")";
    }
}
