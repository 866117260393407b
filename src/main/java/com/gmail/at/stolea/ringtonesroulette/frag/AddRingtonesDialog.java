/*
 * Lets the user pick ringtones from the internal media store and append them to a playlist.
 * onCreate reads the type argument, starts a cursor loader and builds the list view whose adapter
 * the loader callbacks fill; onCreateDialog wraps that prebuilt view in an alert dialog. The
 * select-all box checks or clears every row, and on OK the checked rows become content URIs handed
 * to the parent PlaylistDetailsFragment. The dialog must be shown through that fragment's child
 * fragment manager, because the parent is cast to it.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.at.stolea.ringtonesroulette.R;

public class AddRingtonesDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static final int TYPE_RINGTONES = 0;
    public static final int TYPE_NOTIFICATION = 1;

    private static final String TAG = "AddRingtonesDialog";

    private static final String EXTRA_TYPE = "com.example.ringtonesroulette.EXTRA_TYPE";

    private static final int LOADER_ID = 3;

    /**
     * _ID is included because cursor adapters require an _id column, and addCheckedRingtones also
     * reads it to build each URI.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.DATA};

    /**
     * Restricts the query to rows flagged as ringtones.
     */
    private static final String SELECTION = MediaStore.Audio.AudioColumns.IS_RINGTONE
            + " = 1";

    /**
     * FROM and TO pair by index: each row's display name becomes the text of that row's checkbox.
     */
    private static final String[] FROM = new String[]{
            MediaStore.Audio.AudioColumns.DISPLAY_NAME
    };

    private static final int[] TO = new int[]{
            R.id.chkSelectRingtone
    };

    private int mType;

    /**
     * Inflated in onCreate rather than onCreateView because the dialog builder takes it as its
     * custom view.
     */
    private View mLayout;

    private ListView listView;

    private CheckBox chkSelectAll;

    private SimpleCursorAdapter mAdapter;

    private TextView txtSelectedCount;

    public static final AddRingtonesDialog newInstance(int pType) {
        final AddRingtonesDialog dialog = new AddRingtonesDialog();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, pType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the dialog has to come from newInstance; a missing
        // type falls back to TYPE_RINGTONES.
        mType = getArguments().getInt(EXTRA_TYPE, TYPE_RINGTONES);
        getLoaderManager().initLoader(LOADER_ID, null, this);
        // The adapter starts with no cursor and is filled when onLoadFinished swaps one in.
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.row_add_ringtone, null, FROM, TO, 0);
        mLayout = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_add_ringtone, null, false);
        listView = (ListView) mLayout.findViewById(R.id.lvRingtones);
        chkSelectAll = (CheckBox) mLayout.findViewById(R.id.chkSelectAll);
        txtSelectedCount = (TextView) mLayout.findViewById(R.id.txtSelectedCount);

        chkSelectAll.setOnCheckedChangeListener(mOnCheckedChangedListener);
        // Multiple choice mode makes the list track checked positions, which addCheckedRingtones
        // reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(mAdapter);

        Log.d(TAG, "onCreate " + mType);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle("Select ringtone(s)");
        // mLayout already exists here because the fragment lifecycle runs onCreate before
        // onCreateDialog.
        builder.setView(mLayout);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addCheckedRingtones();
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Negative click");
                    }
                });

        return builder.create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = new CursorLoader(
                getActivity(),
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
                SELECTION, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading one the loader is about to close.
        mAdapter.swapCursor(null);
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangedListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    if (isChecked) {
                        selectAll();
                    } else {
                        deselectAll();
                    }
                }
            };

    /**
     * Checks each position the list reports at the moment of the click.
     */
    protected void selectAll() {
        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, true);
        }
    }

    /**
     * Appends each checked row, in list order, to the playlist of the details fragment that shows
     * this dialog.
     */
    private void addCheckedRingtones() {
        PlaylistDetailsFragment details = (PlaylistDetailsFragment) getParentFragment();
        // The array can also hold positions that were checked and later cleared, stored as false,
        // so each entry's value is tested, not just its key.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        Cursor c = mAdapter.getCursor();
        int added = 0;
        for (int i = 0; i < checked.size(); i++) {
            // moveToPosition skips a position that is no longer in the cursor, for example after
            // the loader delivers a shorter result.
            if (checked.valueAt(i) && c.moveToPosition(checked.keyAt(i))) {
                long id = c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
                // added is incremented before the call, so insertRingtone receives 1, 2, 3 in list
                // order; with rows 2 and 5 checked, row 2 goes in with 1 and row 5 with 2.
                added++;
                details.insertRingtone(uri.toString(),
                        c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)),
                        added);
            }
        }
        // The playlist count is refreshed once after all inserts, and not at all when nothing was
        // checked.
        if (added > 0) {
            details.updatePlaylistCount();
        }
        Log.d(TAG, "added " + added);
    }

    protected void deselectAll() {
        for (int i = 0; i < listView.getCount(); i++) {
            listView.setItemChecked(i, false);
        }
    }
}
