/*
 * Watches its own text. After every edit, afterTextChanged strips the text down to its digits and
 * rebuilds it through the mask, and the formatting flag stops that rewrite from re-entering the
 * watcher. getRawText reads back the characters at '#' positions, which after formatting are the
 * typed digits.
 */
package in.dortavel.otex.widget.mask_edit_text;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that lays the typed digits into a mask: each '#' takes one digit, any other mask
 * character is shown as it is, and input beyond the mask is dropped. getRawText gives the digits
 * alone.
 */
public class MaskedEditText extends EditText implements TextWatcher {

    public String mask;
    public boolean keepHint;
    public boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    /**
     * With keepHint the empty field shows its hint; without it, the mask is shown instead.
     */
    public void setKeepHint(boolean keepHint) {
        this.keepHint = keepHint;
    }

    public void setMask(String mask) {
        this.mask = mask;
        if (!keepHint) {
            // Each '#' shows as '_' in the hint; for example, mask "##/##" gives the hint "__/__".
            setHint(mask.replace('#', '_'));
        }
    }

    /**
     * The characters at the mask's '#' places, or the whole text without a mask.
     */
    public String getRawText() {
        String text = getText().toString();
        if (mask == null) {
            return text;
        }
        StringBuilder raw = new StringBuilder();
        // Stops at the shorter of text and mask, so a partly filled field gives only the digits
        // typed so far.
        for (int i = 0; i < text.length() && i < mask.length(); i++) {
            if (mask.charAt(i) == '#') {
                raw.append(text.charAt(i));
            }
        }
        return raw.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting || mask == null) {
            return;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                digits.append(s.charAt(i));
            }
        }
        StringBuilder masked = new StringBuilder();
        int next = 0;
        // Stops when the digits run out, so literals after the last digit are not added. For
        // example, mask "##-##" with digits 123 gives "12-3", and with 12 gives "12".
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            masked.append(mask.charAt(i) == '#' ? digits.charAt(next++) : mask.charAt(i));
        }
        // Writes back only a changed result, so an edit that already fits the mask causes no
        // second change.
        if (!masked.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), masked);
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
