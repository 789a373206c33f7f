/*
 * Fills a list of joystick action buttons with one row for each entry in the press-text list, and
 * shows release texts matched by index when a release list is given. Each row gets a newly loaded
 * background drawable tinted with the color at its position in JoystickColors.upTintIds, followed
 * by the press text. When the release list is null, the release view is hidden and the press text
 * is constrained to the top and bottom of its container.
 */
package tech.dalsalor.android.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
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
import tech.dalsalor.android.config.JoystickColors;

/**
 * Joystick button adapter
 *
 */

public class JoystickButtonAdapter extends BaseAdapter {

    private static final String TAG = JoystickButtonAdapter.class.getSimpleName();
    private final Context context;
    private ArrayList<String> pressTexts;
    private ArrayList<String> releaseTexts;
    private static LayoutInflater inflater = null;

    /**
     * textsRelease may be null to get the press-only layout; if it is given, it needs at least as
     * many entries as textsPress.
     */
    public JoystickButtonAdapter(Context context, ArrayList<String> textsPress, ArrayList<String> textsRelease) {

        this.context = context;
        pressTexts = textsPress;
        releaseTexts = textsRelease;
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

        // A drawable is loaded for each row and colored from JoystickColors.upTintIds[p], so p must
        // stay below that array's length.
        Drawable background = context.getDrawable(R.drawable.activity_joystick_action_buttons_background);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the button keeps
        // its shape and takes the row's color.
        if(background!=null) background.setColorFilter(androidx.core.content.ContextCompat.getColor(context, JoystickColors.upTintIds[p]), PorterDuff.Mode.SRC_ATOP);
        pressIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tinted drawable goes on as the view background, not as its image.
        pressIcon.setBackground(background);


        // The leading tab indents the text within its view.
        pressContent.setText(String.format("\t%s", pressTexts.get(p)));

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
