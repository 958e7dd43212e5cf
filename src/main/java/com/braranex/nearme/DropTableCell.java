package com.braranex.nearme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DropTableCell extends LinearLayout {

    // Attribute to track if the table is on the bottom, and apply a slightly
    // larger (and non-clickable) shadow to the bottom.
    private boolean mBottomCell;
    // Layout to hold the main contents of this cell.
    private LinearLayout mContentView;
    // Flag to track the cell's current open or closed state.
    private boolean mOpen;
    // Flag set when we lock the text closed (and can't be opened).
    private boolean mLockedClosed;
    // Text data for this cells content
    private TextView mContentText;
    // View to track, and then indicate the current state - open or closed.
    private ImageView mOpenImage;
    // View to display the "go for more details" arrow
    private ImageView mClickView;
    // String to enable return to a BeerLinkActivity
    private String mBeerId;

    /**
     * beerId may be null, and then no link text or arrow is shown.
     */
    public DropTableCell(Context context, boolean startOpen, String title, String content, Drawable image, boolean last, String beerId) {
        super(context);
        setup(context, startOpen, title, content, image, last, beerId);
    }

    // We have a custom attribute set to describe the view (using xml)
    public DropTableCell(Context context, AttributeSet attrs, boolean startOpen, String title, String content, Drawable image, boolean last, String beerId) {
        super(context, attrs);
        setup(context, startOpen, title, content, image, last, beerId);
    }

    /**
     * Builds every child view; calling it again on the same cell would add a second set.
     */
    public void setup(Context context, boolean startOpen, String title, String content, Drawable image, boolean last, String beerId) {
        final int PADDING = getResources().getDimensionPixelSize(R.dimen.default_tablecell_padding);

        mBottomCell = last;
        mOpen = startOpen;
        mLockedClosed = false;
        mBeerId = beerId;

        // The view itself is a vertical layout
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        // The top layout is a horizontal layout, with a title, 
        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER_VERTICAL);

        // If the cell contains an image, then this comes next.
        if (image != null) {
            LinearLayout cellImageLayout = new LinearLayout(context);
            cellImageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
            cellImageLayout.setOrientation(LinearLayout.HORIZONTAL);
            cellImageLayout.setGravity(Gravity.CENTER_VERTICAL);
            cellImageLayout.setPadding(PADDING,PADDING,PADDING,PADDING);

            ImageView cellImage = new ImageView(context);
            cellImage.setBackgroundDrawable(image);
            cellImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            cellImage.setScaleType(ScaleType.CENTER);
            cellImageLayout.addView(cellImage);
            topLayout.addView(cellImageLayout);
        }

        // Next is the title.
        TextView cellTitle = new TextView(context);
        // Weight 1 lets the title take the remaining width, while the image and arrow holders at
        // weight 0 keep their natural size.
        cellTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        cellTitle.setText(title);
        cellTitle.setGravity(Gravity.CENTER_VERTICAL);
        cellTitle.setPadding(PADDING,PADDING,PADDING,PADDING);
        cellTitle.setTextColor(Color.BLACK);
        topLayout.addView(cellTitle);

        // Finally the arrow on the top view
        mOpenImage = new ImageView(context);
        if (mOpen) {
            mOpenImage.setBackgroundResource(R.drawable.section_open);
        } else {
            mOpenImage.setBackgroundResource(R.drawable.section_closed);
        }
        mOpenImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mOpenImage.setScaleType(ScaleType.CENTER);

        LinearLayout openImageLayout = new LinearLayout(context);
        openImageLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        openImageLayout.setOrientation(LinearLayout.HORIZONTAL);
        openImageLayout.setGravity(Gravity.CENTER_VERTICAL);
        openImageLayout.setPadding(0,PADDING,PADDING,PADDING);
        openImageLayout.addView(mOpenImage);
        topLayout.addView(openImageLayout);
        addView(topLayout);

        // Add the open and closed content items
        mContentView = new LinearLayout(context);

        mContentText = new TextView(context);
        mContentText.setText(content);
        mContentText.setTextColor(Color.BLACK);
        mContentText.setPadding(PADDING,PADDING,PADDING,PADDING);
        mContentText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));

        mContentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContentView.setBackgroundColor(Color.rgb(221, 221, 221));
        mContentView.setOrientation(LinearLayout.HORIZONTAL);
        mContentView.setGravity(Gravity.CENTER_VERTICAL);

        mClickView = new ImageView(context);
        mClickView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0));
        mClickView.setBackgroundResource(R.drawable.goarrow);
        mClickView.setScaleType(ScaleType.CENTER_INSIDE);
        mClickView.setClickable(true);
        // The arrow always gets a listener, but it is only added to the layout when mBeerId is
        // set.
        mClickView.setOnClickListener(new BeerClickListener(context));
        if (mBeerId != null) {
            TextView clickText = new TextView(context);
            clickText.setText(R.string.beer_link_text);
            clickText.setTextColor(Color.BLACK);
            clickText.setPadding(0, PADDING, PADDING, PADDING);
            clickText.setOnClickListener(new BeerClickListener(context));
            topLayout.addView(clickText);
            topLayout.addView(mClickView);
        }

        // We apply a very minimal height to non-bottom cells to make the border visible
        if (!mBottomCell)
            mContentView.setMinimumHeight(1);

        if (mOpen) {
            // If we are starting open, then immediately add the content data and bottom
            // background (if necessary).
            if (mBottomCell)
                mContentView.setBackgroundResource(R.drawable.tabledetailopenbottom);
            mContentView.addView(mContentText);
        }
        // mContentView is always added, even when closed, so toggling only changes its children.
        addView(mContentView);
    }

    public void setAsLast() {
        mBottomCell = true;
        // Drops the 1-pixel height that non-bottom cells keep so their grey strip shows as a
        // border.
        mContentView.setMinimumHeight(0);
        // A closed bottom cell keeps the plain grey colour. Only an open one gets the bottom
        // drawable, and toggleOpen swaps between the two.
        if (mOpen)
            mContentView.setBackgroundResource(R.drawable.tabledetailopenbottom);
    }

    // This will toggle the display of this cell, and return the new status
    //  true = open
    //  false = closed
    // Note, the cell can be locked so that the toggle state has no effect.
    public boolean toggleOpen() {
        // Once locked, toggling does nothing and the current state is returned unchanged.
        if (!mLockedClosed) {
            mOpen = !mOpen;
            if (mOpen) {
                // Change to open.
                mContentView.addView(mContentText);
                if (mBottomCell)
                    mContentView.setBackgroundResource(R.drawable.tabledetailopenbottom);
                mOpenImage.setBackgroundResource(R.drawable.section_open);

            } else {
                // Change to closed.
                if (mBottomCell)
                    mContentView.setBackgroundColor(Color.rgb(221, 221, 221));
                mContentView.removeView(mContentText);
                mOpenImage.setBackgroundResource(R.drawable.section_closed);
            }
        }
        return mOpen;
    }

    // Locks the current cell closed, and no further open/closes can occur.
    public void setLockedClosed() {
        // Closes before locking, because toggleOpen ignores calls once mLockedClosed is set.
        if (mOpen)
            toggleOpen();
        mLockedClosed = true;
        // INVISIBLE keeps the arrow's space, so the title does not shift.
        mOpenImage.setVisibility(View.INVISIBLE);
    }

    public class BeerClickListener implements View.OnClickListener {

        private Context mContext;

        public BeerClickListener(Context c) {
            mContext = c;
        }

        @Override
        public void onClick(View v) {
            // mBeerId is read from the enclosing cell at click time, which is why this class is
            // not static.
            Intent i = new Intent(mContext, BeerLinkActivity.class);
            Params.setBeerID(i, mBeerId);
            mContext.startActivity(i);
        }
    }

}
