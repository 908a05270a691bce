package d.a;

import android.view.View;
import android.widget.TextView;

/**
 * View holder: b selects a child of the root, the a overloads act on the selected view.
 */
public class a {
    public final View root;
    public View selected;

    public a(View root) {
        this.root = root;
    }

    public void b(int id) {
        selected = root.findViewById(id);
    }

    public void a(CharSequence text) {
        ((TextView) selected).setText(text);
    }

    public void a(View.OnClickListener listener) {
        selected.setOnClickListener(listener);
    }
}
