/*
 * Lets the user estimate a count with a logarithmic slider that is kept in step with a text field.
 * Typing moves the slider through num2Seek, dragging writes the rounded value from seek2Num into
 * the field, and the setNumber flag stops the two listeners from feeding each other in a loop. The
 * plus and minus buttons step by one on a click and by a factor of ten on a long click;
 * changeNumber clamps the result and then updates both views. Ok stores the typed text in the
 * static SightingInputActivity.sNumber before the screen closes.
 */
package org.briletia.input;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyEditText;
import org.briletia.views.MyImageTextButton;

/**
 * Biedt scherm om schuifbalk te kunnen schuiven om aantal te schatten
 */
public class NumberSliderActivty extends MyActivity {
  private MyEditText etNumber;
  private SeekBar seekBar;
  /**
   * Cleared while a typed value is pushed into the slider, so that onProgressChanged does not
   * overwrite the text with the rounded value. For example, typing 35 sets progress 154, which
   * would otherwise turn the field into 30.
   */
  private boolean setNumber = true;
  protected Handler taskHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.number_slider);
    
    // venster over de volle schermbreedte
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(params);
    seekBar = (SeekBar) findViewById(R.id.sbNumber); 
    etNumber = (MyEditText) findViewById(R.id.etNumber);
    etNumber.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        setNumber = false;
        seekBar.setProgress(num2Seek(s.toString()));
        setNumber = true;
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {     
      } @Override
      public void afterTextChanged(Editable s) {
      }
    });
    MyImageTextButton bPlus = (MyImageTextButton) findViewById(R.id.bPlus);      
    MyImageTextButton bMinus = (MyImageTextButton) findViewById(R.id.bMinus);
    bPlus.setOnLongClickListener(v -> {
        changeNumber(4);
        return true;
      }
    );
    bMinus.setOnLongClickListener(v -> {
        changeNumber(5);
        return true;
      }
    );
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        if (setNumber) {
        String seekNumber = Integer.toString(seek2Num(progress));
          etNumber.setText(seekNumber);
        }
      }@Override
      public void onStartTrackingTouch(SeekBar seekBar) {} @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    }); 
    String number = getIntent().getStringExtra("number");
    seekBar.setProgress(num2Seek(number));
    // Posted half a second later so that the keyboard opens and the whole number is selected,
    // which lets the first key press replace the preset value.
    taskHandler.postDelayed(() -> {
        F.setKeyboardVisible(act, true);                
        etNumber.setSelection(0, etNumber.getText().length());
      }, 500
    );  
  } 

  // seek is 100 * log10(aantal); tussen 10 en 100 afgerond op tientallen, tussen 100 en 1000 op honderdtallen
  private int seek2Num(int seek) {
    // Truncates 10^(seek/100), then rounds to the nearest ten or hundred. Seek 150 gives 31, plus
    // 5 is 36, which becomes 30; seek 250 gives 316, plus 50 is 366, which becomes 300. Exactly
    // 10, 100 and 1000 fall outside both ranges and are left unrounded.
    int number = (int) Math.pow(10.0, seek / 100.0);
    if (10 < number && number < 100) {
      number += 5;
      number = (number / 10) * 10;
    }
    if (100 < number && number < 1000) {
      number += 50;
      number = (number / 100) * 100; 
    }
    return number;
  }

  private int num2Seek(String num) {
    // Starts from the inverse formula and then nudges the position, because truncation and
    // rounding make the mapping uneven. For 35 the estimate 154 maps to 30 and 155 maps to 40, so
    // the loops end back on 154, a step whose value does not exceed the input.
    int number = F.toIntSafe(num);
    int seek = (int) (100.0 * Math.log10(number));
    // bijstellen tot seek2Num het aantal niet meer overschrijdt
    while (seek2Num(seek) < number) {
      seek++;
    }
    while (seek2Num(seek) > number) {
      seek--;
    }

    return seek;
  }

  public void onClick(View view) {
    if (view.getId() ==  R.id.bPlus) {
      changeNumber(0);
    }
    if (view.getId() ==  R.id.bMinus) {
      changeNumber(1);
    }
    if (view.getId() ==  R.id.btOk) {
      // The result is handed over through a static field of SightingInputActivity, not through
      // setResult.
      SightingInputActivity.sNumber = etNumber.getText().toString();
      F.hideKeyboard(act);
      finish();
    }
    if (view.getId() ==  R.id.btCancel) {
      F.hideKeyboard(act);
      finish();
    }
  } 

  private void changeNumber(int direction) {
    // An empty field is first set to "0" so that the parse below has a number to start from.
    if (etNumber.getText().length() == 0) {
      etNumber.setText("0"); 
    }
    int number= F.toIntSafe(etNumber.getText().toString());
    // Codes 0 and 1 come from short clicks (plus one, minus one) and codes 4 and 5 from long
    // clicks (times ten, divided by ten). Any other code leaves the number unchanged before
    // clamping.
    switch (direction) {
    case 0:
      number+=1; break;
    case 1:
      if (number > 0) {
        number-=1;
      } break;
    case 4:
      number*=10; break;
    case 5:
      number = number / 10; break;
    }
    // Keeps the result between 1 and 1000: 150 times ten becomes 1000, and 5 divided by ten, which
    // is 0, becomes 1.
    if (number < 1) {
      number = 1;
    }
    if (number > 1000) {
      number = 1000;
    }
    String sNumber = Integer.toString(number);
    etNumber.setText(sNumber);
    seekBar.setProgress(num2Seek(sNumber));
  }
}
