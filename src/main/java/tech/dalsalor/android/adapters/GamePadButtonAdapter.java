/*
 * Fills a list of game pad buttons with one row for each entry in the press-text list, plus an
 * optional release-text list matched by index. Each row shows an icon, the press text and, when
 * release texts were given, the release text. Without release texts, the release view is hidden
 * and the press text is constrained to the top and bottom of its container. Icons come from the
 * GamePadResources arrays by row position, so those arrays must be long enough for every row.
 */
package tech.dalsalor.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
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
import tech.dalsalor.android.config.GamePadResources;

public class GamePadButtonAdapter extends BaseAdapter {

    private static final String TAG = GamePadButtonAdapter.class.getSimpleName();
    private final Context context;
    private ArrayList<String> pressTexts;
    private ArrayList<String> releaseTexts;
    private static LayoutInflater inflater = null;

    /**
     * Leaves releaseTexts null, so every row takes the press-only layout.
     */
    public GamePadButtonAdapter(Context context, ArrayList<String> textsPress) {

        this.context = context;
        pressTexts = textsPress;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * textsRelease needs at least as many entries as textsPress, because getView reads it at each
     * press index.
     */
    public GamePadButtonAdapter(Context context, ArrayList<String> textsPress, ArrayList<String> textsRelease) {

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
            vi = inflater.inflate(R.layout.item_game_pad_button_list, parent, false);

        }

        ImageView pressIcon = vi.findViewById(R.id.ivButton);
        TextView pressContent = vi.findViewById(R.id.tvContentPress);
        TextView releaseContent = vi.findViewById(R.id.tvContentRelease);
        ConstraintLayout textsContent = vi.findViewById(R.id.textContent);

        // Rows 0 to 3 are tinted ovals colored from upTintIds[p]; from row 4 on the icon is
        // releaseDrawableIds[p - 4], so row 5 uses releaseDrawableIds[1].
        if (p <= 3) {

            pressIcon.setImageResource(R.drawable.shape_oval);
            // The oval is tinted with the color resource at upTintIds[p], resolved through
            // ContextCompat.
            androidx.core.widget.ImageViewCompat.setImageTintList(pressIcon, ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, GamePadResources.upTintIds[p])));

        } else {

            pressIcon.setImageResource(GamePadResources.releaseDrawableIds[p - 4]);
            // Clears the tint because a recycled view may come from rows 0 to 3 and still carry an
            // oval's tint.
            pressIcon.setImageTintList(null);

        }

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
