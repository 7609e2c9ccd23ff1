package com.calnovel.vpn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of mutually exclusive radio buttons (the SSL / iPSEC toggle).
 */
public class SegmentedGroup extends RadioGroup {
    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
