/*
 * Shows a non-cancelable alert built from a DialogInfo and forwards button taps to a
 * caller-supplied listener. Callers use the three-argument show, which stores the info and
 * listener in fields before the framework calls onCreateDialog. That order matters, because
 * onCreateDialog reads dialogInfo without checking it for null. A single fixed tag keeps at most
 * one such dialog per fragment manager, and a copy rebuilt after recreation is dismissed because
 * its fields are empty.
 */
package ru.edu.velmetia.mtimobile.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class CustomDialog extends DialogFragment {
	
	private final String TAG = "MTI_CUSTOM_DIALOG";
	private IBtnsClickListener iBtnsClickListener;
	private DialogInfo dialogInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(false);
		// Recreated by the framework, the fragment has lost what show set, so the copy is closed.
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogInfo.getTitle());
        
        if (dialogInfo.getMessage() != null && !dialogInfo.getMessage().isEmpty()) {
            builder.setMessage(dialogInfo.getMessage());
        }
        
        // Each button is added only when its label is non-null, so a DialogInfo with just a
        // positive label yields a one-button dialog.
        if (dialogInfo.getPositive() != null) {
	        builder.setPositiveButton(dialogInfo.getPositive(), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
                    // The listener may be null, and a tap then just closes the dialog.
                    if (iBtnsClickListener != null) {
                        iBtnsClickListener.onPositive();
                    }
	            }
	        });
		}
		
		if (dialogInfo.getNegative() != null) {
	        builder.setNegativeButton(dialogInfo.getNegative(), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
                    if (iBtnsClickListener != null) {
                        iBtnsClickListener.onNegative();
                    }
	            }
	        });
		}
		
		if (dialogInfo.getNeutral() != null) {
	        builder.setNeutralButton(dialogInfo.getNeutral(), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
                    if (iBtnsClickListener != null) {
                        iBtnsClickListener.onNeutral();
                    }
	            }
	        });
		}
		
		// Back presses and outside taps are ignored, so only a button can close it.
		setCancelable(false);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    
    public void show (FragmentManager manager, DialogInfo dialogInfo, IBtnsClickListener iBtnsClickListener) {
		this.iBtnsClickListener = iBtnsClickListener;
		this.dialogInfo = dialogInfo;
		try {
			// Any fragment already holding this tag is dismissed before the new one is shown under
			// the same tag.
			DialogFragment dialogFrag = (DialogFragment) manager.findFragmentByTag(TAG);
			if (dialogFrag != null) {
				dialogFrag.dismiss();			
	    		super.show(manager, TAG);
			} else {
	    		super.show(manager, TAG);
			}
		} catch (Throwable e) {
			// Any failure from the lookup or from show lands here and is only printed, so the
			// dialog then does not appear.
			e.printStackTrace();
		}
    }
    
    
    public interface IBtnsClickListener {
        void onPositive();
        void onNegative();
        void onNeutral();
    }

}
