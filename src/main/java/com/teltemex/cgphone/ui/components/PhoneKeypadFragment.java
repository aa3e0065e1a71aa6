/*
 * Shows a twelve-key phone keypad and reports each press to the host as a one-character string.
 * onCreateView inflates the layout and gives each digit, star and hash button its own click
 * listener holding that character. A click passes the character to the public listener field.
 */
package com.teltemex.cgphone.ui.components;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltemex.cgphone.R;

public final class PhoneKeypadFragment extends Fragment {
  /**
   * Set directly by the host and read again on every click; while it is null, presses are ignored.
   */
  public KeypadListener listener;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    final View view = inflater.inflate(R.layout.fragment_phonekeypad, container, false);
    ((Button) view.findViewById(R.id.keypad_0)).setOnClickListener(new KeypadClickListener("0"));
    ((Button) view.findViewById(R.id.keypad_1)).setOnClickListener(new KeypadClickListener("1"));
    ((Button) view.findViewById(R.id.keypad_2)).setOnClickListener(new KeypadClickListener("2"));
    ((Button) view.findViewById(R.id.keypad_3)).setOnClickListener(new KeypadClickListener("3"));
    ((Button) view.findViewById(R.id.keypad_4)).setOnClickListener(new KeypadClickListener("4"));
    ((Button) view.findViewById(R.id.keypad_5)).setOnClickListener(new KeypadClickListener("5"));
    ((Button) view.findViewById(R.id.keypad_6)).setOnClickListener(new KeypadClickListener("6"));
    ((Button) view.findViewById(R.id.keypad_7)).setOnClickListener(new KeypadClickListener("7"));
    ((Button) view.findViewById(R.id.keypad_8)).setOnClickListener(new KeypadClickListener("8"));
    ((Button) view.findViewById(R.id.keypad_9)).setOnClickListener(new KeypadClickListener("9"));
    ((Button) view.findViewById(R.id.keypad_asterisk))
        .setOnClickListener(new KeypadClickListener("*"));
    ((Button) view.findViewById(R.id.keypad_hash)).setOnClickListener(new KeypadClickListener("#"));
    return view;
  }

  public interface KeypadListener {
    void onKeyPressed(String key);
  }

  private final class KeypadClickListener implements View.OnClickListener {
    private final String digit;

    public KeypadClickListener(final String digit) {
      super();
      this.digit = digit;
    }

    @Override
    public final void onClick(final View v) {
      if (PhoneKeypadFragment.this.listener != null) {
        PhoneKeypadFragment.this.listener.onKeyPressed(this.digit);
      }
    }
  }
}
