/*
 * Shows a non-cancelable alert while the account monitor reports the security alarm, and dismisses
 * it once the status changes. Each update() call decides from the monitor's current state, and the
 * dialog field keeps at most one live dialog, so repeated updates during an alarm don't stack
 * copies.
 */
package com.teltemex.cgphone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.account.Updatable;

final class SecurityAlarmDialog implements Updatable {
  private final Context context;
  private AlertDialog dialog;
  final AccountStatusMonitor account;
  
  public SecurityAlarmDialog(Context context, AccountStatusMonitor account) {
    if (context == null || account == null) {
      throw new IllegalArgumentException ("Neither context nor account holder can be null!");
    }
    this.context = context;
    this.account = account;
  }
  
  @Override
  public final void update() {
    if (account.getState().securityStatus.equals(AccountStatusMonitor.TransportStatus.SECURITY_ALARM)) {

      // The message is read only when the dialog is built, so later security info changes don't
      // reach an already showing dialog.
      if (!isDialogShowing()) {
        dialog = new AlertDialog.Builder(context)
          .setTitle(R.string.transport_security_alarm_title)
          .setMessage(account.getState().securityInfo)
          .setCancelable(false)
          .setNeutralButton(R.string.btn_try_again, new DialogInterface.OnClickListener() {
                // This empty listener just makes the builder add the neutral button.
                @Override
                public final void onClick(DialogInterface dialog, int which) {}
              })
          .create();
        // The button exists only after show(), so the listener swap must come after it.
        dialog.show();
        // Replace the button listener so that clicking does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            account.startRegistration();
          }
        });
      }

    } else {
      dismissDialog();
    }
  }

  final void dismissDialog() {
    if (isDialogShowing()) {
      dialog.dismiss();
      // Clearing the reference lets the next alarm build a fresh dialog.
      dialog = null;
    }
  }

  private boolean isDialogShowing() {
    return dialog != null && dialog.isShowing();
  }

}
