/*
 * Asks the user to confirm deleting the playlists whose ids arrive in the arguments, and on
 * confirm deletes them through the content resolver on a new thread. newInstance stores the ids,
 * onCreate reads them back, and the task removes each playlist's content rows and then the
 * playlist row itself.
 */
package com.gmail.at.stolea.ringtonesroulette.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.gmail.at.stolea.ringtonesroulette.misc.RingtonesProvider;

public class DeleteConfirmationDialog extends DialogFragment {

    public static final String TAG = "DeleteConfirmationDialog";

    private long[] selectedIds;

    public static DeleteConfirmationDialog newInstance(long[] selectedIds) {
        DeleteConfirmationDialog dcd = new DeleteConfirmationDialog();
        Bundle args = new Bundle();
        args.putLongArray("selected_ids", selectedIds);
        dcd.setArguments(args);
        return dcd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the ids in the arguments bundle lets them survive the fragment being recreated,
        // which plain constructor fields would not.
        selectedIds = getArguments().getLongArray("selected_ids");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete confirmation").setMessage(
                "Are you sure you want to delete this playlist?");

        builder.setPositiveButton("Delete!",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context is passed because the thread may outlive this
                        // dialog and its activity.
                        DeletePlaylistsTask dplt = new DeletePlaylistsTask(
                                getActivity().getApplicationContext(),
                                selectedIds);
                        // A plain thread runs the deletes off the main thread; nothing reports
                        // back when it ends.
                        new Thread(dplt).start();
                        Log.d(TAG, "Delete!");
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Cancel!");

                    }
                });

        return builder.create();
    }

    private class DeletePlaylistsTask implements Runnable {

        private Context mContext;
        private long[] selectedIds;

        public DeletePlaylistsTask(Context mContext, long[] selectedIds) {
            this.mContext = mContext;
            this.selectedIds = selectedIds;
        }

        @Override
        public void run() {
            ContentResolver cr = mContext.getContentResolver();
            int deleted = 0;
            // For each id, content rows with that playlist_id go first, then the playlist row with
            // that _id; deleted sums both tables, so one playlist with 3 ringtones gives 4.
            for (long currentId : selectedIds) {
                deleted += cr.delete(RingtonesProvider.CONTENT_URI_PL_CONTENT,
                        "playlist_id = " + currentId, null);
                deleted += cr.delete(RingtonesProvider.CONTENT_URI_PLAYLISTS,
                        "_id = " + currentId, null);
            }
            Log.d(TAG, "deleted items " + deleted);

        }
    }
}
