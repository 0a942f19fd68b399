/*
 * Empty-state placeholder: a centred vertical LinearLayout around an inflated layout. Callers fill
 * the image and text with setEmptyInfo and add a button with setOperateButton, and each call makes
 * its own part visible.
 */
package cn.telvotro.android.loan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;

/**
 * Empty-state view: an image with a text (setEmptyInfo) and an optional button (setOperateButton).
 * Each part stays hidden until it is set.
 */
public class CustomEmptyView extends LinearLayout {

    private ImageView imageView;
    private TextView textView;
    private Button operateBtn;

    /**
     * Delegates to the two-argument form for the layout work, then adds params, because no XML
     * parent supplies them here.
     */
    public CustomEmptyView(Context context) {
        this(context, null);
        // Made in code, it fills the page it is added to
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CustomEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflates straight into this view, so the parts looked up next are its own children.
        LayoutInflater.from(context).inflate(R.layout.view_custom_empty, this);
        imageView = findViewById(R.id.empty_image);
        textView = findViewById(R.id.empty_text);
        operateBtn = findViewById(R.id.empty_button);
    }

    /**
     * Both arguments are resource ids; a later call replaces the image and the text.
     */
    public void setEmptyInfo(int imageRes, int textRes) {
        imageView.setImageResource(imageRes);
        imageView.setVisibility(View.VISIBLE);
        textView.setText(textRes);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * The new listener replaces any earlier one, so the button always does what the last call
     * asked.
     */
    public void setOperateButton(int textRes, View.OnClickListener listener) {
        operateBtn.setText(textRes);
        operateBtn.setOnClickListener(listener);
        operateBtn.setVisibility(View.VISIBLE);
    }
}
