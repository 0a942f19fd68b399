// Replacement for the Android-PickerView library (com.bigkoo.pickerview.lib): the wheels of the option picker,
// one or two columns of plain NumberPickers (the second one linked to the first), each with an optional label.
// a(listener) hears every column change made on the wheels.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class g {

    /**
     * A column change: a(0, option1, option2) or a(1, option1, option2), with the columns' new positions.
     */
    public interface a {
        void a(int column, int option1, int option2);
    }

    private final LinearLayout view;
    private final NumberPicker first;
    private final NumberPicker second;
    private final TextView firstLabel;
    private final TextView secondLabel;
    private List<? extends List<String>> secondItems;
    private boolean linkage;
    private a listener;

    public g(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER);
        first = newWheel(context);
        firstLabel = newLabel(context);
        second = newWheel(context);
        secondLabel = newLabel(context);
        view.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        view.addView(firstLabel);
        view.addView(second, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        view.addView(secondLabel);
        second.setVisibility(View.GONE);

        first.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linkage && secondItems != null && newVal < secondItems.size()) {
                    setItems(second, secondItems.get(newVal), 0);
                }
                if (listener != null) {
                    listener.a(0, newVal, second.getValue());
                }
            }
        });
        second.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (listener != null) {
                    listener.a(1, first.getValue(), newVal);
                }
            }
        });
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    /**
     * One column. The current position is kept when it is still in range.
     */
    public void setPicker(List<String> items) {
        secondItems = null;
        setItems(first, items, first.getValue());
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
    }

    /**
     * Two columns. With linkage the second column shows secondItems.get(first position), otherwise
     * secondItems.get(0). Current positions are kept when still in range.
     */
    public void setPicker(List<String> firstItems, List<? extends List<String>> secondItems, boolean linkage) {
        this.secondItems = secondItems;
        this.linkage = linkage;
        setItems(first, firstItems, first.getValue());
        second.setVisibility(View.VISIBLE);
        setItems(second, secondItems.get(linkage ? first.getValue() : 0), second.getValue());
    }

    public void setLabels(String firstText, String secondText) {
        firstLabel.setText(firstText);
        firstLabel.setVisibility(firstText == null ? View.GONE : View.VISIBLE);
        secondLabel.setText(secondText);
        secondLabel.setVisibility(secondText == null || second.getVisibility() != View.VISIBLE
                ? View.GONE : View.VISIBLE);
    }

    public void setCurrentItems(int option1, int option2) {
        first.setValue(option1);
        if (secondItems != null) {
            if (linkage && first.getValue() < secondItems.size()) {
                setItems(second, secondItems.get(first.getValue()), option2);
            } else {
                second.setValue(option2);
            }
        }
    }

    /**
     * The columns' positions {option1, option2, option3}; option2 is 0 with one column, option3 always 0.
     */
    public int[] getCurrentItems() {
        return new int[]{first.getValue(), secondItems == null ? 0 : second.getValue(), 0};
    }

    private static void setItems(NumberPicker wheel, List<String> items, int position) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(items.size() - 1, 0));
        wheel.setDisplayedValues(items.isEmpty() ? new String[]{""} : items.toArray(new String[0]));
        wheel.setValue(Math.min(position, wheel.getMaxValue()));
        wheel.setWrapSelectorWheel(false);
    }

    private static NumberPicker newWheel(Context context) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return wheel;
    }

    private static TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(16);
        label.setVisibility(View.GONE);
        return label;
    }
}
