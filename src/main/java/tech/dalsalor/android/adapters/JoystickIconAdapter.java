/*
 * Lists joystick icons with one row for each press text, where each row's image is the drawable at
 * its position in JoystickIcons.switchIconIds. The only constructor leaves releaseTexts null, so
 * every row hides its release view and constrains the press text to the top and bottom of its
 * container. Rows reuse the joystick button row layout.
 */
package tech.dalsalor.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.config.JoystickIcons;

/**
 * Joystick Icon Adapter
 *
 */

public class JoystickIconAdapter extends BaseAdapter {

    private static final String TAG = JoystickIconAdapter.class.getSimpleName();
    private final Context context;
    private ArrayList<String> pressTexts;
    private ArrayList<String> releaseTexts;
    private static LayoutInflater inflater = null;

    /**
     * Only the press list is stored; releaseTexts stays null.
     */
    public JoystickIconAdapter(Context context, ArrayList<String> textsPress) {

        this.context = context;
        pressTexts = textsPress;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {

        // Only the press list sets the row count.
        return pressTexts.size();

    }

    @Override
    public Object getItem(int p) {

        return null;
    }

    @Override
    public long getItemId(int p) {

        return 0;

    }

    @Override
    public View getView(int p, View convertView, ViewGroup parent) {

        View vi = convertView;

        if(vi == null) {

            if (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) == null) return null;
            vi = inflater.inflate(R.layout.item_joystick_button_list, parent, false);

        }

        ImageView pressIcon = vi.findViewById(R.id.ivButton);
        TextView pressContent = vi.findViewById(R.id.tvContentPress);
        TextView releaseContent = vi.findViewById(R.id.tvContentRelease);
        ConstraintLayout textsContent = vi.findViewById(R.id.textContent);

        // p must stay below the length of JoystickIcons.switchIconIds as well as the size of pressTexts.
        Drawable joystickIcon = context.getDrawable(JoystickIcons.switchIconIds[p]);
        // CENTER_CROP fills the view and crops whatever overflows it.
        pressIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pressIcon.setImageDrawable(joystickIcon);

        pressContent.setText(String.format("\t%s", pressTexts.get(p)));

        // This is never true here, since the only constructor leaves releaseTexts null.
        if (releaseTexts != null) {

            releaseContent.setText(String.format("\t%s", releaseTexts.get(p)));

        } else {

            // No release text: attach the press text to the parent's top and bottom
            ConstraintSet set = new ConstraintSet();
            // Cloning copies the container's current constraints, so applying the set changes only
            // the two press-text connections.
            set.clone(textsContent);
            set.connect(pressContent.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            set.connect(pressContent.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            set.applyTo(textsContent);
            // Hiding the release view leaves the press text as the only child tied to both edges.
            releaseContent.setVisibility(View.GONE);

        }
        return vi;
    }

}
