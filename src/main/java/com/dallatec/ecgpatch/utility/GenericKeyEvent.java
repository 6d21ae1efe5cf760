/*
 * Key listener for a row of single-digit input fields, one instance per field, linking it to the
 * field before it and to a submit button.
 */
package com.dallatec.ecgpatch.utility;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dallatec.ecgpatch.R;

public class GenericKeyEvent implements View.OnKeyListener {

    EditText currentView,previousView;
    Button nextButton;
    public GenericKeyEvent(EditText currentView,EditText previousView,Button nextButton)
    {
        this.currentView=currentView;
        this.previousView=previousView;
        this.nextButton=nextButton;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Backspace in an empty field other than digit1 clears the previous field and focuses it;
        // returning true consumes the key.
        if(event!=null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL)//if backspace
        {
            if( currentView.getId()!=R.id.digit1 && (TextUtils.isEmpty(currentView.getText().toString())))//and digit is empty
            {
                previousView.setText("");
                previousView.requestFocus();
                return true;
            }
        }
        else if(event!=null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter on digit4 submits only when it holds exactly one character and a button was
            // given; otherwise the event passes on.
            if (currentView.getId() == R.id.digit4 && currentView.getText().toString().length()==1) {
                    if (nextButton!=null) {
                        nextButton.performClick();
                        return true;
                    }
            }
        }
        return false;
    }


}
