/*
 * Builds an AlertDialog from a message and up to three button texts. The fragment reads them from
 * its arguments bundle, and getDialog can also be called directly with any Context. Every button
 * shares one listener that only dismisses.
 */
package com.veldatro.plugins.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The native dialog that Util.showDialog shows: the message and one button for each non-empty
 * text. A tap closes it.
 */
public class RGDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public RGDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before showing, under the keys message, txtPositiveBtn,
        // txtNegativeBtn and txtNeutralBtn; a null bundle throws here.
        Bundle args = getArguments();
        return getDialog(getActivity(), args.getString("message"), args.getString("txtPositiveBtn"),
                args.getString("txtNegativeBtn"), args.getString("txtNeutralBtn"));
    }

    public static AlertDialog getDialog(Context context, String message, String txtPositiveBtn,
                                        String txtNegativeBtn, String txtNeutralBtn) {
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (Util.isStringValid(txtPositiveBtn)) {
            builder.setPositiveButton(txtPositiveBtn, close);
        }
        if (Util.isStringValid(txtNegativeBtn)) {
            builder.setNegativeButton(txtNegativeBtn, close);
        }
        if (Util.isStringValid(txtNeutralBtn)) {
            builder.setNeutralButton(txtNeutralBtn, close);
        }
        // When no button text is valid, the dialog has no buttons.
        return builder.create();
    }
}
