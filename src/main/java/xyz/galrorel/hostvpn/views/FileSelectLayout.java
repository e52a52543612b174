/*
 * LinearLayout subclass that can be inflated from layout XML through its two-argument constructor.
 */
package xyz.galrorel.hostvpn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FileSelectLayout extends LinearLayout {

    public FileSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
