/*
 * Asks whether to download a missing learnbook and always closes the host activity afterwards. OK
 * first starts preparation of the download for the stored id, while Cancel, back or an outside tap
 * just finish the activity. The id travels through the fragment arguments set in show, so the
 * dialog can be rebuilt with it.
 */
package ru.edu.velmetia.mtimobile.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadInfoService;

public class DownloadLearnbookDialog extends DialogFragment {
	
	public static final String TAG = "download_learnbook_dialog";
	private int lbid;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is kept in the arguments, which outlive a recreated dialog.
		lbid = getArguments().getInt("lbid");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.learnbook_not_found);
		builder.setMessage(R.string.download_learnbook_request_message);
		// prepareDownload runs before finish, while getContext and getActivity are still attached.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DownloadInfoService.prepareDownload(getContext(), lbid);
				getActivity().finish();
				
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getActivity().finish();
			}
		});
		setCancelable(true);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
	}

	/**
	 * Must be used to show this dialog, because onCreate reads the id back from the arguments
	 * written here. An older dialog with the same tag is dismissed first, and failures are printed
	 * and ignored.
	 */
	public void show (Context context, FragmentManager manager, int lbid) {
		this.lbid = lbid;
		Bundle args = new Bundle();
		args.putInt("lbid", lbid);
		setArguments(args);
		try {
			DialogFragment dialogFrag = (DialogFragment) manager.findFragmentByTag(TAG);
			if (dialogFrag != null) {
				dialogFrag.dismiss();
				super.show(manager, TAG);
			} else {
				super.show(manager, TAG);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
