/*
 * Shows a paged list of recorded ECG strips, loading ten more rows each time the last row becomes
 * fully visible. fillAllStrip appends each page to the shared allStrips list. When HRDatabase
 * returns nothing at the current offset, it builds HR rows from recorded dates in MainDatabase and
 * stores them. The adapter starts out holding the allStrips object itself, and search filtering
 * swaps in a filtered copy or puts allStrips back. Each row shows date, heart rate, note and sync
 * state, with actions to resend, delete, edit the note or export.
 */
package com.dallatec.ecgpatch.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.activities.MainActivity;
import com.dallatec.ecgpatch.models.DBModel;
import com.dallatec.ecgpatch.models.HRModel;
import com.dallatec.ecgpatch.models.RowPacketModel;
import com.dallatec.ecgpatch.utility.CustomDividerItemDecoration;
import com.dallatec.ecgpatch.utility.HRDatabase;
import com.dallatec.ecgpatch.utility.LocaleManager;
import com.dallatec.ecgpatch.utility.MainDatabase;
import com.dallatec.ecgpatch.utility.PacketDeviceInfoDatabase;
import com.dallatec.ecgpatch.utility.RecyclerTouchListener;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;

import java.util.ArrayList;
import java.util.List;

public class PocketHistoryFragment extends Fragment {

	String TAG = PocketHistoryFragment.class.getSimpleName();
	EditText txtSearchFilter;
	ImageView imgSearch;


	/**
	 * Grows only by appended pages in fillAllStrip and shrinks only when a strip is deleted; its
	 * size is also the paging offset for the next query.
	 */
	List<HRModel> allStrips = new ArrayList<HRModel>();
	RecyclerView rcvEcgStrip;
	ECGAdapter mAdapter;


	public static PocketHistoryFragment newInstance() {
		return new PocketHistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_history_pocket, container, false);
		// initView must run first, because initOnClicks uses the txtSearchFilter, imgSearch and
		// rcvEcgStrip fields that initView assigns.
		initView(rootView);
		initOnClicks(rootView);
		return rootView;
	}

	private void initView(View view) {

		txtSearchFilter = view.findViewById(R.id.txtSearchFilter);
		imgSearch = view.findViewById(R.id.imgSearch);

		rcvEcgStrip = view.findViewById(R.id.rcvEcgStrip);
		rcvEcgStrip.setHasFixedSize(true);

		// The first page is loaded before the adapter is built. The adapter is handed this same
		// list object, so later appends show up after a notify.
		fillAllStrip("");

		mAdapter = new ECGAdapter(allStrips);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		rcvEcgStrip.setLayoutManager(layoutManager);
		rcvEcgStrip.setItemAnimator(new DefaultItemAnimator());
		rcvEcgStrip.addItemDecoration(new CustomDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 16));
		rcvEcgStrip.setAdapter(mAdapter);

		rcvEcgStrip.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Paging trigger: it fires on every scroll callback while the last row stays fully
				// visible, and each call may request the next page.
				if(isLastItemDisplaying(recyclerView)){
					int allStripsCountBefore = allStrips.size();

					String minDtBefore = Utils.UtcInstantToDateString(allStrips.get(0).getTime(), "");
					String maxDtBefore = Utils.UtcInstantToDateString(allStrips.get(allStrips.size() - 1).getTime(), "");
					Log.d(TAG, "loaded more before: " + allStrips.size() + ", minDT:" + minDtBefore + ", maxDT:" + maxDtBefore);

					// Appends the next page at offset allStrips.size(); the filter passed here is
					// always empty.
					fillAllStrip("");
					int allStripsCountAfter = allStrips.size();

					String minDtAfter = "NO NEW REC";
					String maxDtAfter = "NO NEW REC";

					// Refreshes only when rows were added. For example, with 10 rows before and 20
					// after, the new rows are indexes 10 through 19, so index 10 gives the
					// earliest added time.
					if (allStripsCountAfter > allStripsCountBefore) {
						minDtAfter = Utils.UtcInstantToDateString(allStrips.get(allStripsCountBefore).getTime(), "");
						maxDtAfter = Utils.UtcInstantToDateString(allStrips.get(allStrips.size() - 1).getTime(), "");
						rcvEcgStrip.getAdapter().notifyDataSetChanged();
					}
					Log.d(TAG, "loaded more after: " + allStrips.size() + ", added minDT:" + minDtAfter + ", added maxDT:" + maxDtAfter);
				}
			}
		});
	}

	private void fillAllStrip(String searchFilter){
		int mainDBCount = MainDatabase.getAllCount(getContext());
		int hrDBCount = HRDatabase.getAllCount(getContext());
		Log.d(TAG, "mainDBCount: " + mainDBCount + ", hrDBCount: " + hrDBCount + ", searchFilter:" + searchFilter);

		if (searchFilter == null)
			searchFilter = "";

		// Stops paging once the in-memory list has caught up with the main database count. For
		// example, a count of 25 with 20 loaded fetches another page, while 25 loaded returns at
		// once.
		if (mainDBCount <= allStrips.size())
			return;

		// Asks for at most 10 HR rows, skipping the rows already loaded.
		List<HRModel> hrRecords = HRDatabase.getRows(getContext(), searchFilter, 10, allStrips.size(), true);

		if (hrRecords != null && hrRecords.size() > 0){
			allStrips.addAll(hrRecords);
		}else {
			// Fallback when no HR rows exist at this offset: takes up to 10 recorded times from
			// the main database at the same offset.
			List<Long> noteExistTimes = MainDatabase.getAllRecordedDates(getContext(), 0L, 10, allStrips.size(), true);

			int noteExistTimesSize = noteExistTimes.size();

			for (int i = 0; i < noteExistTimesSize; i++) {
				// A stored HR row is reused as is; only times with no HR row get one built below.
				HRModel hrModelRow = HRDatabase.getByTime(noteExistTimes.get(i), getContext());
				if (hrModelRow == null) {
					// No HR record yet for this time: build one from the main DB row and store it
					DBModel dbModelRow = MainDatabase.getModelBaseTime(noteExistTimes.get(i), getContext());
					HRModel newHrModelRow = new HRModel();
					newHrModelRow.setMode(dbModelRow.getMode());
					newHrModelRow.setAlarm(dbModelRow.getAlarm());
					newHrModelRow.setTime(dbModelRow.getTime());
					newHrModelRow.setNote(dbModelRow.getNote());
					newHrModelRow.setHR(dbModelRow.getHR());
					newHrModelRow.setScale(dbModelRow.getScale());
					newHrModelRow.setBattery(dbModelRow.getBattery());
					// Storing the built row lets later HRDatabase queries and time lookups find
					// it.
					HRDatabase.addRowPacket(newHrModelRow, getContext());
					hrModelRow = newHrModelRow;
				}
				allStrips.add(hrModelRow);
			}
		}
	}

	/**
	 * Returns true only when the adapter's final position is completely on screen. For example,
	 * with 10 items and last fully visible position 9 it returns true. NO_POSITION, meaning
	 * nothing is fully visible, gives false, and so does an empty list.
	 */
	private boolean isLastItemDisplaying(RecyclerView recyclerView) {
		if (recyclerView.getAdapter().getItemCount() != 0) {
			int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
			if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
				return true;
		}
		return false;
	}

	private void initOnClicks(View view) {

		// The search icon sends an Enter key-down to the search field, so a tap is handled like
		// pressing Enter there.
		imgSearch.setOnClickListener(imgView -> {
			txtSearchFilter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ));
		});


		txtSearchFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d(TAG, txtSearchFilter.getText().toString() + " Enter Pressed. afterTextChanged");
				// Every edit re-filters live against whatever strips are loaded so far.
				doFilterItems(true);
			}
		});

		txtSearchFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the keyboard's Done action or a hardware Enter key-down; event is null
				// for plain IME actions, hence the null check.
				if ((actionId == EditorInfo.IME_ACTION_DONE) ||
						(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
					Log.d(TAG, txtSearchFilter.getText().toString() + " Enter Pressed. onEditorAction");
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearchFilter.getWindowToken(), 0);

					// With empty text this restores the full list; otherwise the list stays as
					// live filtering already left it.
					doFilterItems(false);
					// Returning true consumes the action so the field does not handle Enter
					// itself.
					return true;
				}
				return false;
			}
		});


		rcvEcgStrip.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
				rcvEcgStrip, new RecyclerTouchListener.ClickListener() {
			@Override
			public void onClick(View view, int position) {
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		}));
	}

	private void doFilterItems(boolean isLive){
		String filterStr = txtSearchFilter.getText().toString().toLowerCase();
		if (filterStr == null || filterStr.length() == 0) {
			// Puts back the allStrips object itself, so later appends and deletions on allStrips
			// appear again.
			mAdapter.stripList = allStrips;
			mAdapter.notifyDataSetChanged();
		}else {
			if (isLive) {
				List<HRModel> filteredCandidates = new ArrayList<>();
				for (HRModel strip :
						allStrips) {
					// A strip matches if its note contains the text ignoring case, or its HR
					// printed as a string equals the text exactly ("72" matches HR 72, "7" does
					// not), or its formatted date contains the text.
					if ((strip.getNote() != null && strip.getNote().toLowerCase().contains(filterStr))
							|| filterStr.equals(strip.getHR() + "")
							|| Utils.UtcInstantToDateString(strip.getTime(), "EEE MMMM dd, yyyy    hh:mm:ss a").toLowerCase().contains(filterStr)) {
						filteredCandidates.add(strip);
					}
				}
				// The filtered list is a fresh copy, so pages appended to allStrips later do not
				// appear in it.
				mAdapter.stripList = filteredCandidates;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public class ECGAdapter extends RecyclerView.Adapter<ECGAdapter.MyViewHolder> {

		/**
		 * Either the fragment's allStrips object or a filtered copy; the fragment assigns and
		 * mutates this field directly.
		 */
		private List<HRModel> stripList;

		public class MyViewHolder extends RecyclerView.ViewHolder {

			public TextView tvStripDate;
			public ImageView imgDeleteStrip, imgEditNote, imgSentStatus;


			public MyViewHolder(View view) {
				super(view);
				tvStripDate = view.findViewById(R.id.tvStripDate);
				imgDeleteStrip = view.findViewById(R.id.imgDeleteStrip);
				imgEditNote = view.findViewById(R.id.imgEditNote);
				imgSentStatus = view.findViewById(R.id.imgSentStatus);
			}
		}


		public ECGAdapter(List<HRModel> stripList) {
			this.stripList = stripList;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.pocket_ecg_strip_record, parent, false);

			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			final HRModel strip = stripList.get(position);
			final String dtstrF = Utils.UtcInstantToDateString(strip.getTime(), "");
			// Builds three lines: date, heart rate (or "--" when outside the normal range), and
			// the note or name label by build type. Notes longer than 20 characters are cut to 20
			// plus "...", so a 25-character note shows its first 20 characters.
			holder.tvStripDate.setText(Utils.UtcInstantToDateString(strip.getTime(), "EEE MMMM dd, yyyy    hh:mm:ss a", LocaleManager.getLocale(getResources()))
					+ "\n " + getString(R.string.heart_rate_Abbr) + ": " + (Utils.hrIsInNormalRange(strip.getHR()) ? strip.getHR() + "bpm" : "--") + "\n " +
					(LibConfig.getBuildForLab() ? getString(R.string.nameVal) : getString(R.string.note)) + ": " +
					(strip.getNote() != null && strip.getNote().length() != 0 ? (strip.getNote().length() <= 20 ? strip.getNote() : strip.getNote().substring(0, 20) + "...") : "--")
			);
			// Sync state is read from the main database on every bind; a missing row counts as not
			// sent.
			RowPacketModel rowPacketModel = MainDatabase.getByDT(getContext(), strip.getTime());
			Boolean isRowSent = rowPacketModel == null ? false : rowPacketModel.getIsSent();

			holder.imgSentStatus.setVisibility(View.VISIBLE);
			holder.imgSentStatus.setImageResource(isRowSent ? R.drawable.ic_sent : R.drawable.ic_not_synced);

			// Marks the row unsent, reloads this strip from HRDatabase, then has MainActivity
			// broadcastToSyncMan.
			holder.imgSentStatus.setOnClickListener(imgSentStatus -> {
				MainDatabase.updateRowPacketSentState(strip.getID(), false, getContext());
				updateStripRecordDetail(strip.getTime());
				((MainActivity)getActivity()).broadcastToSyncMan(getContext());
			});

			holder.imgDeleteStrip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Yes deletes the strip by time from all three databases, then drops it from
					// allStrips and the adapter list. When both are the same object, the second
					// remove finds nothing to remove.
					DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								MainDatabase.deleteByTime(getContext(), strip.getTime());
								HRDatabase.deleteByTime(getContext(), strip.getTime());
								PacketDeviceInfoDatabase.deleteRow(getContext(), strip.getTime());
								allStrips.remove(strip);
								mAdapter.stripList.remove(strip);
								mAdapter.notifyDataSetChanged();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					};


					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(R.string.confirm_clear_ecg_pocket_strip)
							.setPositiveButton(R.string.yes, dialogClickListener)
							.setNegativeButton(R.string.no, dialogClickListener).show();
				}
			});

			holder.imgEditNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes the position captured at bind time; the dialog later writes the new
					// note into the adapter list at that index.
					showNoteDialog(position, strip.getTime(), strip.getNote());
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String exportFileNote = strip.getNote();
					if (exportFileNote != null && exportFileNote.trim().length() > 0){
						// The file name gets an underscore plus at most the first 20 characters of
						// the trimmed note; for example, a note of "  walk  " becomes "_walk".
						exportFileNote = "_" + exportFileNote.trim().substring(0, Math.min(20, exportFileNote.trim().length()));
					}

					((MainActivity) getActivity()).exportToFile("EKG_" + dtstrF + exportFileNote,
							strip.getTime(), false, true);
				}
			});
		}

		@Override
		public int getItemCount() {
			return stripList.size();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("tag", "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("tag", "onDetach");
	}

	private void showNoteDialog(final int position, final long rowTime, final String currentNote) {
		final Dialog dialog = new Dialog(this.getContext());
		// Window features must be requested before setContentView, which is why this line comes
		// first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_note);

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		wmlp.windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setAttributes(wmlp);
		((TextView) dialog.findViewById(R.id.titleNote))
				.setText(LibConfig.getBuildForLab() ? R.string.editNameVal : R.string.editNoteVal);

		final EditText inputNote = dialog.findViewById(R.id.inputNote);
		inputNote.setHint(getString(R.string.AddNoteHint));
		inputNote.setText(currentNote);

		final TextView doneBtn = dialog.findViewById(R.id.doneBtn);

		inputNote.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					// Perform action on key press
					doneBtn.callOnClick();
					// Enter key-down submits through the done button's handler and is consumed, so
					// no newline is entered.
					return true;
				}
				return false;
			}
		});


		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The saved note is trimmed, so leading and trailing spaces are never stored.
				String noteStr = inputNote.getText().toString().trim();
				Log.d(TAG, "noteStr : " + noteStr);

				if (noteStr == currentNote){
					return;
				}

				((MainActivity) getActivity()).setNoteInRecordedStrip(getContext(), rowTime, noteStr);
				// Updates the in-memory row so the list shows the new note without a reload. When
				// the adapter holds allStrips, this also changes allStrips.
				mAdapter.stripList.get(position).setNote(noteStr);
				mAdapter.notifyDataSetChanged();
				// The dialog closes only after a save.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Public hook that swaps the first strip matching this time for a fresh copy from HRDatabase.
	 * It does nothing once the fragment has no context. Only the adapter's current list is
	 * changed, so under a filter allStrips keeps the old object.
	 */
	public void updateStripRecordDetail(final long rowTime) {
		if (getContext() != null){
			for (int i = 0; i < mAdapter.stripList.size(); i++) {
				if (mAdapter.stripList.get(i).getTime() == rowTime){
					HRModel updatedRow = HRDatabase.getByTime(rowTime, getContext());
					mAdapter.stripList.set(i, updatedRow);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
