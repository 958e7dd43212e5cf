/*
 * Shows an establishment's facilities as expandable cells. Each cell takes its title and blurb
 * from LocationFacilityDefines and its icon from the application. Facility codes come from the
 * intent, or from the application's current pub or brewery when the intent carries none. Special
 * facility codes get no cell, and the last cell added is marked as last.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;

import uk.braranex.gbg.locations.LocationFacilityDefines;
import uk.braranex.gbg.locations.LocationType;

public class EstablishmentFacilitiesActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.establishmentfeatures);

        int[] facs = Params.getFacilities(getIntent());
        
        // Fallback lookup. A non-PUB type reads brewery facilities, and SQL or IO errors are
        // swallowed.
        if (facs == null) {
            try {
                if (Params.getLocType(getIntent())==LocationType.PUB) {
                    facs = ((GBGApplication)getApplication()).getCurrentPubFacilities();
                } else {
                    facs = ((GBGApplication)getApplication()).getCurrentBreweryFacilities();
                }
            } catch (SQLException e) {
            } catch (IOException e) {
            }
        }
        
        LinearLayout featureContainer = (LinearLayout)findViewById(R.id.featurecontainer);
        int f;
        
        DropTableCell lastCell = null;
        
        for (int count=0;count<facs.length;++count) {
            f=facs[count];
            // Special facility codes get no cell of their own.
            if (!LocationFacilityDefines.isSpecialFacility(f)) {
                // A NullPointerException while building one cell skips only that facility.
                try {
                    lastCell = new DropTableCell(this,false,
                            LocationFacilityDefines.getTitleForRating(f),
                            LocationFacilityDefines.getBlurbForRating(f),
                            ((GBGApplication)getApplication()).getCamraIcon(f),false, null);
                    lastCell.setOnClickListener(this);
                    featureContainer.addView(lastCell);
                } catch (NullPointerException e) {
                }
            }
        }
        // lastCell is null when every code was special or failed, and then no cell is marked.
        if (lastCell != null) {
            lastCell.setAsLast();
        }
    }
    
    public void onClick(View v) {
        DropTableCell dtc = (DropTableCell)v;
        dtc.toggleOpen();
    }    
}
