/*
 * Dialog that asks the user for a key typed into two text fields, shows the device ID and reports
 * the outcome to an OnKeyDialogFinished listener. The OK button reports both fields joined by a
 * hyphen. The cancel button, or cancelling the dialog, reports a cancel. Typing in the first field
 * moves focus to the second once the caret sits at position 5 with nothing selected. Views are
 * looked up by ID, so the layout must exist before clearFields or getKey read them.
 */
package com.fenlerel.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

public class KeyDialog extends Dialog
    implements View.OnClickListener, TextWatcher, DialogInterface.OnCancelListener
{
    public interface OnKeyDialogFinished
    {
        public void keyEntered(KeyDialog keyDialog, String key);

        public void dialogCanceled(KeyDialog keyDialog);
    }

    OnKeyDialogFinished _listener;
    String _deviceId;

    public KeyDialog(Context context, String deviceId,
            OnKeyDialogFinished listener)
    {
        super(context);

        _deviceId = deviceId;

        _listener = listener;
    }

    public void afterTextChanged(Editable s)
    {

        TextView edit1 = (TextView) findViewById(R.id.keyInputEdit1);

        // With a selection range the user is editing rather than typing at the caret, so focus
        // stays.
        if (edit1.getSelectionStart() != edit1.getSelectionEnd())
            return;

        // With "12345" typed the caret reaches 5 and focus jumps to the second field.
        if (edit1.getSelectionStart() == 5)
        {
            TextView edit2 = (TextView) findViewById(R.id.keyInputEdit2);

            edit2.requestFocus();
        }

    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    public void clearFields()
    {
        // Robolectric's showDialog prepares a dialog before creating it.
        create();
        TextView edit1 = (TextView) findViewById(R.id.keyInputEdit1);

        edit1.setText("");
        edit1.requestFocus();

        TextView edit2 = (TextView) findViewById(R.id.keyInputEdit2);

        edit2.setText("");
    }

    protected String getKey()
    {
        TextView edit1 = (TextView) findViewById(R.id.keyInputEdit1);

        // The hyphen sits at index 5 when the first field holds five digits, the layout
        // MSSNKeyFunctions.GetKey expects for an 11-character key.
        return new StringBuffer().append(edit1.getText()).append('-').append(
                ((TextView) findViewById(R.id.keyInputEdit2)).getText())
                .toString();
    }

    public void onCancel(DialogInterface dialog)
    {
        if (_listener != null)
            _listener.dialogCanceled(this);
    }

    public void onClick(View v)
    {
        // With no listener, both buttons do nothing; nothing here dismisses the dialog.
        if (_listener == null)
            return;

        // Any clicked view other than the OK button counts as a cancel.
        if (v.getId() == R.id.keyInputOkButton)
            _listener.keyEntered(this, getKey());
        else
            _listener.dialogCanceled(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.input_key);

        ((TextView) findViewById(android.R.id.title))
                .setText(R.string.enter_key);

        ((Button) findViewById(R.id.keyInputOkButton))
                .setOnClickListener(this);

        ((Button) findViewById(R.id.keyInputCancelButton))
                .setOnClickListener(this);

        ((TextView) findViewById(R.id.keyInputEdit1)).addTextChangedListener(this);
        
        ((TextView) findViewById(R.id.deviceId)).setText(_deviceId);
        
        // Back-key cancels then reach onCancel and the listener, the same way the cancel button
        // does.
        super.setOnCancelListener(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
