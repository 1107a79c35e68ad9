/*
 * Shows a bottom sheet that asks the user to update the app, for a version number passed in
 * through newInstance. onCreate reads that number from the arguments and sends a "shown" analytics
 * event. The dialog cannot be cancelled by the user, and the sheet opens fully expanded once
 * shown. Each button logs its own events, then stores the version as the last one notified, both
 * in a static field and in preferences, and dismisses the sheet. "Update now" tries the store
 * app's URI first, then the web store URL, and shows a toast if neither can be opened.
 */
package ru.edu.velmetia.mtimobile.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.edu.velmetia.mtimobile.MtiApplication;
import ru.edu.velmetia.mtimobile.PreferenceManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;

public class UpdateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

  private static final String ARG_VERSION_NUMBER = "version_number";
  /**
   * Stays 0 when the fragment is created without arguments or the key is absent.
   */
  private int versionNumber = 0;

  public UpdateDialogFragment() {
  }

  /**
   * The number goes through the arguments bundle rather than a constructor, so it is there again
   * when the framework recreates the fragment with the empty constructor.
   */
  public static UpdateDialogFragment newInstance(int versionNumber) {
    UpdateDialogFragment fragment = new UpdateDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_VERSION_NUMBER, versionNumber);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps versionNumber across configuration changes; with cancelling
    // off, back presses and outside taps do not close the sheet.
    setRetainInstance(true);
    setCancelable(false);
    // The cast requires the hosting activity's application to be MtiApplication, and the fragment
    // must be attached here.
    Tracker t = ((MtiApplication) getActivity().getApplication()).getTracker();
    t.send(new HitBuilders.EventBuilder()
        .setCategory("Обновления")
        .setAction("Уведомление в приложении - отображено")
        .build());
    if (getArguments() != null) {
      versionNumber = getArguments().getInt(ARG_VERSION_NUMBER, 0);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // The bottom-sheet frame can only be looked up once the dialog is shown; forcing
    // STATE_EXPANDED opens it at full height instead of the peek height.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;

        FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    });
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bottom_sheet_update_notify, container);
    Button btnNow = (Button) view.findViewById(R.id.btn_app_update_now);
    Button btnLater = (Button) view.findViewById(R.id.btn_app_update_later);

    btnNow.setOnClickListener(this);
    btnLater.setOnClickListener(this);
    return view;
  }

  @Override
  public void onDestroyView() {
    // With a retained instance, clearing the dismiss message before the view is torn down keeps
    // the dialog from being dismissed during a configuration change.
    Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance())
      dialog.setDismissMessage(null);

    super.onDestroyView();
  }

  @Override
  public void onClick(View view) {
    Tracker t = ((MtiApplication) getActivity().getApplication()).getTracker();
    switch (view.getId()) {
      case R.id.btn_app_update_now:
        final String appPackageName = getActivity().getPackageName();
        // If no activity handles the market: URI, startActivity throws and the http store URL is
        // tried instead. Analytics for acceptance are sent only after a launch succeeds.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + appPackageName)));
          FirebaseAnalyticsUtils.logButtonClick(getContext(), "app_update_accepted", null);
          t.send(new HitBuilders.EventBuilder()
              .setCategory("Обновления")
              .setAction("Уведомление в приложении - переход в Google Play")
              .build());
        } catch (Exception ex) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            FirebaseAnalyticsUtils.logButtonClick(getContext(), "app_update_accepted", null);
            t.send(new HitBuilders.EventBuilder()
                .setCategory("Обновления")
                .setAction("Уведомление в приложении - переход в Google Play")
                .build());
          } catch (Exception exx) {
            Toast.makeText(getContext(), R.string.google_play_not_found, Toast.LENGTH_LONG).show();
          }
        }
        // Reached whether or not a store page opened, so the version is marked as notified even
        // after the toast.
        setNotifiedVersionNumber();
        dismiss();
        break;
      case R.id.btn_app_update_later:
        FirebaseAnalyticsUtils.logButtonClick(getContext(), "app_update_rejected", null);
        t.send(new HitBuilders.EventBuilder()
            .setCategory("Обновления")
            .setAction("Уведомление в приложении - отложено")
            .build());
        setNotifiedVersionNumber();
        dismiss();
        break;
    }
  }

  /**
   * Keeps the in-memory value and the stored preference equal. Needs an attached activity for the
   * preferences call.
   */
  private void setNotifiedVersionNumber() {
    MtiApplication.lastNotifiedAppVersion = versionNumber;
    PreferenceManager.getInstance().setLastNotifiedAppVersionCode(getActivity(),
        MtiApplication.lastNotifiedAppVersion);
  }
}
