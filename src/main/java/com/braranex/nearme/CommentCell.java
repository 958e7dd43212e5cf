/*
 * Shows, edits and deletes one stored comment for a location picked by an id and a location type,
 * rebuilding all its child views whenever its mode changes. setup must run first: it stores the
 * MyGuideStore, comment, id and type, chooses a starting mode and draws. Clicks move the cell
 * between three modes: empty (an "Add comment" row), editing (title bar with delete, a text box,
 * then cancel and save) and full (the comment under a title bar). Each handler calls setMode and
 * then redraw. Save and delete write through MyGuideStore.setReview, and mDoubleBack lets
 * hideKeyboard act only once per mode change.
 */
package com.braranex.nearme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.myguide.MyGuideStore;

public class CommentCell extends LinearLayout {

	public static final String COMMENT_TITLE_TEXT = "Your comment";
	public static final String ADD_COMMENT_TEXT = "Add comment";
	/**
	 * Fixed id for the editing box, so showKeyboard and hideKeyboard can reach it through
	 * findViewById, which returns the first view with this id under the cell.
	 */
	public static final int COMMENT_EDIT_TEXT_ID = 3349979;
	private MyGuideStore mMyGuide;
	/**
	 * Null means no comment; a save with a blank box stores the empty string here instead.
	 */
	private String mComment;
	private LocationType mLocType;
	private int mPubId;

	/**
	 * Holds one of the MODE_ constants; any other value makes redraw clear the cell and add
	 * nothing.
	 */
	private int mMode;

	/**
	 * Set true once hideKeyboard has acted in editing mode; cleared by setMode and setup.
	 */
	private boolean mDoubleBack;

	public CommentCell(Context context, AttributeSet attrs){
		super(context,attrs);
	}

	public CommentCell(Context context) {
		super (context);
	}

	public void setup(MyGuideStore myGuideStore, String comment, int pubId,
			LocationType locationType) {		
		mMyGuide = myGuideStore;
		mComment = comment;

		// Only null counts as empty here: a comment of "" starts in full mode with a blank text
		// line.
		if (mComment==null){
			mMode = MODE_EMPTY;
		} else {
			mMode = MODE_FULL;
		}

		mPubId = pubId;
		mLocType = locationType;
		mDoubleBack = false;
		redraw(false);
	}

	/**
	 * Always starts from an empty cell, so each mode's views and listeners are built fresh and the
	 * previous mode's views, including any unsaved box text, are dropped.
	 */
	private void redraw(boolean setScroll) {
		this.removeAllViews();
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		// One padding value is read per redraw and applied to every inner view.
		int cellPadding = getResources().getDimensionPixelSize(R.dimen.default_tablecell_padding);

		switch (mMode) {
		case MODE_EMPTY:

			// Icon with weight 0 and label with weight 1, so the label takes the remaining width
			// of the row.
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);


			LinearLayout cellImageLayoutEmpty = new LinearLayout(getContext());
			cellImageLayoutEmpty.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0f));
			cellImageLayoutEmpty.setOrientation(LinearLayout.HORIZONTAL);
			cellImageLayoutEmpty.setGravity(Gravity.CENTER_VERTICAL);
			cellImageLayoutEmpty.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			ImageView cellImageEmpty = new ImageView(getContext());
			cellImageEmpty.setBackgroundResource(R.drawable.est_comment);
			cellImageEmpty.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			cellImageEmpty.setScaleType(ImageView.ScaleType.CENTER);

			cellImageLayoutEmpty.addView(cellImageEmpty);
			this.addView(cellImageLayoutEmpty);

			TextView commentTitleEmpty = new TextView(getContext());
			commentTitleEmpty.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					1f));
			commentTitleEmpty.setText(ADD_COMMENT_TEXT);
			commentTitleEmpty.setGravity(Gravity.CENTER_VERTICAL);
			commentTitleEmpty.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			commentTitleEmpty.setTextColor(Color.BLACK);
			this.addView(commentTitleEmpty);

			this.setBackgroundResource(R.drawable.tablebackground);

			this.setClickable(true);

			// The whole cell is the tap target; tapping it switches to editing and rebuilds.
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setMode(MODE_EDITING);
					redraw(true);						
				}
			});

			break;

		case MODE_EDITING:
			// Clears the cell-wide listener set by the other modes; otherwise a tap on the cell
			// would call redraw again and rebuild the box from mComment, losing typed text.
			this.setOnClickListener(null);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_VERTICAL);


			LinearLayout topBarLayoutEdit = new LinearLayout(getContext());
			topBarLayoutEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f));
			topBarLayoutEdit.setOrientation(LinearLayout.HORIZONTAL);
			topBarLayoutEdit.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout cellImageLayoutEdit = new LinearLayout(getContext());
			cellImageLayoutEdit.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0f));
			cellImageLayoutEdit.setOrientation(LinearLayout.HORIZONTAL);
			cellImageLayoutEdit.setGravity(Gravity.CENTER_VERTICAL);
			cellImageLayoutEdit.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			ImageView cellImageEdit = new ImageView(getContext());
			cellImageEdit.setBackgroundResource(R.drawable.est_comment);
			cellImageEdit.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			cellImageEdit.setScaleType(ImageView.ScaleType.CENTER);

			cellImageLayoutEdit.addView(cellImageEdit);
			topBarLayoutEdit.addView(cellImageLayoutEdit);

			TextView commentTitleEdit = new TextView(getContext());
			commentTitleEdit.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					1f));
			commentTitleEdit.setText(ADD_COMMENT_TEXT);
			commentTitleEdit.setGravity(Gravity.CENTER_VERTICAL);
			commentTitleEdit.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			commentTitleEdit.setTextColor(Color.BLACK);
			topBarLayoutEdit.addView(commentTitleEdit);


			LinearLayout deleteImageLayoutEdit = new LinearLayout(getContext());
			deleteImageLayoutEdit.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0f));
			deleteImageLayoutEdit.setOrientation(LinearLayout.HORIZONTAL);
			deleteImageLayoutEdit.setGravity(Gravity.CENTER_VERTICAL);
			deleteImageLayoutEdit.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			ImageView deleteImageEdit = new ImageView(getContext());
			deleteImageEdit.setBackgroundResource(R.drawable.trash_acc_icon);
			deleteImageEdit.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			deleteImageEdit.setScaleType(ImageView.ScaleType.CENTER);
			deleteImageEdit.setClickable(true);
			// Hides the keyboard first, while the mode is still editing, then only asks for
			// confirmation; nothing changes unless the user confirms.
			deleteImageEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					startDeleteComment();					
				}
			});

			TextView deleteText = new TextView(getContext());
			deleteText.setTextColor(Color.BLACK);
			deleteText.setPadding(0, 0, cellPadding, 0);
			deleteText.setText(R.string.comment_delete_button_text);
			// The label forwards its click to the icon, so both run the same delete handler.
			deleteText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteImageEdit.performClick();
				}
			});

			deleteImageLayoutEdit.addView(deleteText);
			deleteImageLayoutEdit.addView(deleteImageEdit);
			topBarLayoutEdit.addView(deleteImageLayoutEdit);


			this.addView(topBarLayoutEdit);

			LinearLayout midLayout = new LinearLayout(getContext());
			midLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f));
			midLayout.setOrientation(LinearLayout.VERTICAL);
			midLayout.setGravity(Gravity.CENTER_VERTICAL);

			// Prefilled from mComment when present; starts blank when mComment is null.
			final EditText commentBox = new EditText(getContext());
			if (mComment != null){
				commentBox.setText(mComment);
			}
			commentBox.setId(COMMENT_EDIT_TEXT_ID);
			midLayout.addView(commentBox);

			this.addView(midLayout);

			LinearLayout bottomBar = new LinearLayout(getContext());
			bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f));
			bottomBar.setOrientation(LinearLayout.HORIZONTAL);
			bottomBar.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout cancelButtonLayout = new LinearLayout(getContext());
			cancelButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1f));
			cancelButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
			cancelButtonLayout.setGravity(Gravity.CENTER);
			cancelButtonLayout.setBackgroundResource(R.drawable.comment_save_select);
			// Cancel leaves mComment untouched and drops the box text. A non-empty comment returns
			// to full mode; null or "" returns to empty mode, so a stored "" shows as empty here
			// even though setup would show it as full.
			cancelButtonLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					if (mComment != null && !mComment.equalsIgnoreCase("")){
						setMode(MODE_FULL);
					} else {
						setMode(MODE_EMPTY);
					}
					redraw(true);
				}
			});

			TextView cancelText = new TextView(getContext());
			cancelText.setTextColor(Color.BLACK);
			cancelText.setPadding(0, cellPadding, 0, cellPadding);
			cancelText.setText(R.string.comment_cancel_button_text);

			cancelButtonLayout.addView(cancelText);


			bottomBar.addView(cancelButtonLayout);



			LinearLayout saveButtonLayout = new LinearLayout(getContext());
			saveButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1f));
			saveButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
			saveButtonLayout.setGravity(Gravity.CENTER);
			saveButtonLayout.setBackgroundResource(R.drawable.comment_cancel_selector);
			// hideKeyboard runs before setMode because it only acts in editing mode and setMode
			// resets mDoubleBack. A blank box gives empty mode but still stores "" through
			// setReview, unlike delete, which stores null.
			saveButtonLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideKeyboard();
					mComment = commentBox.getText().toString();
					if (mComment.equalsIgnoreCase("")){
						setMode(MODE_EMPTY);
					} else {
						setMode(MODE_FULL);
					}
					mMyGuide.setReview(mPubId, mLocType, mComment);
					redraw(true);
				}
			});

			TextView saveText = new TextView(getContext());
			saveText.setText(R.string.comment_save_button_text);
			saveText.setPadding(0, cellPadding, 0, cellPadding);
			saveText.setTextColor(Color.BLACK);

			saveButtonLayout.addView(saveText);

			bottomBar.addView(saveButtonLayout);

			this.addView(bottomBar);

			// Must come after the box is added to this cell, because showKeyboard finds it by id
			// among the cell's children.
			this.showKeyboard();
			break;
		case MODE_FULL:
			// The edit icon below has no listener of its own; taps on the cell are handled by the
			// cell-wide listener.
			this.setOrientation(LinearLayout.VERTICAL);

			LinearLayout topBarLayoutFull = new LinearLayout(getContext());
			topBarLayoutFull.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,0f));
			topBarLayoutFull.setOrientation(LinearLayout.HORIZONTAL);
			topBarLayoutFull.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout cellImageLayoutFull = new LinearLayout(getContext());
			cellImageLayoutFull.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0f));
			cellImageLayoutFull.setOrientation(LinearLayout.HORIZONTAL);
			cellImageLayoutFull.setGravity(Gravity.CENTER_VERTICAL);
			cellImageLayoutFull.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			ImageView cellImageFull = new ImageView(getContext());
			cellImageFull.setBackgroundResource(R.drawable.est_comment);
			cellImageFull.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			cellImageFull.setScaleType(ImageView.ScaleType.CENTER);

			cellImageLayoutFull.addView(cellImageFull);
			topBarLayoutFull.addView(cellImageLayoutFull);

			TextView commentTitleFull = new TextView(getContext());
			commentTitleFull.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					1f));
			commentTitleFull.setText(COMMENT_TITLE_TEXT);
			commentTitleFull.setGravity(Gravity.CENTER_VERTICAL);
			commentTitleFull.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			commentTitleFull.setTextColor(Color.BLACK);
			topBarLayoutFull.addView(commentTitleFull);


			LinearLayout editImageLayoutFull = new LinearLayout(getContext());
			editImageLayoutFull.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0f));
			editImageLayoutFull.setOrientation(LinearLayout.HORIZONTAL);
			editImageLayoutFull.setGravity(Gravity.CENTER_VERTICAL);
			editImageLayoutFull.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

			ImageView editImageFull = new ImageView(getContext());
			editImageFull.setBackgroundResource(R.drawable.edit_acc_icon);
			editImageFull.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			editImageFull.setScaleType(ImageView.ScaleType.CENTER);

			editImageLayoutFull.addView(editImageFull);
			topBarLayoutFull.addView(editImageLayoutFull);

			this.setClickable(true);

			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setMode(MODE_EDITING);
					redraw(true);						
				}
			});

			this.addView(topBarLayoutFull);



			TextView commentView = new TextView(getContext());
			commentView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
			commentView.setTextColor(Color.BLACK);
			// Shows the comment exactly as stored, with no trimming.
			commentView.setText(mComment);
			this.addView(commentView);
			break;
		default:
			break;
		}


	}

	public static final int MODE_EMPTY = 0;
	public static final int MODE_EDITING = 1;
	public static final int MODE_FULL = 2;

	/**
	 * Does not redraw; every caller here follows it with redraw, which is private.
	 */
	public void setMode(int mode) {
		mMode = mode;
		mDoubleBack = false;
	}

	/**
	 * Needs the editing box to exist: in other modes findViewById returns null. The soft keyboard
	 * is requested only if the box actually took focus.
	 */
	public void showKeyboard() {
		EditText et = (EditText) findViewById(COMMENT_EDIT_TEXT_ID);
		if (et.requestFocus()){
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Returns true only for the first call after entering editing mode, after hiding the soft
	 * keyboard with the box's window token. In other modes, or on a repeat call before the next
	 * setMode, it does nothing and returns false.
	 */
	public boolean hideKeyboard() {
		boolean handled = false;
		
		if (!mDoubleBack && mMode == MODE_EDITING){
			EditText commentText = (EditText) findViewById(COMMENT_EDIT_TEXT_ID);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
			mDoubleBack = true;
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Confirming clears mComment to null, switches to empty mode, stores null for this id and
	 * type, and redraws. Choosing No leaves the editing views and the box text as they were.
	 */
	public void startDeleteComment() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle("Delete Comment");
		adb.setMessage("Are you sure?");
		adb.setPositiveButton("Delete", new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mComment = null;
				setMode(MODE_EMPTY);
				mMyGuide.setReview(mPubId, mLocType, null);
				redraw(true);
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		adb.show();
	}

}
