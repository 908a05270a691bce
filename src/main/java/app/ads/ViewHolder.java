package app.ads;

import android.view.View;
import android.widget.TextView;

/**
 * View holder: select picks a child of the root, setText and setOnClickListener act on the
 * selected view.
 */
public class ViewHolder {
    public final View root;
    public View selected;

    public ViewHolder(View root) {
        this.root = root;
    }

    public void select(int id) {
        selected = root.findViewById(id);
    }

    public void setText(CharSequence text) {
        ((TextView) selected).setText(text);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        selected.setOnClickListener(listener);
    }
}
