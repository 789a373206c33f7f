/*
 * Builds one pager card from a stored index. newInstance puts the index in the arguments, and
 * onCreateView reads it back to look up the icon, title, colour, visibility, enabled flag and
 * target activity in the parallel CardConfig arrays. The view creation also keeps the CardView in
 * a field, which getCardView hands out so shadows can be changed from outside.
 */
package tech.dalsalor.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import tech.dalsalor.android.R;
import tech.dalsalor.android.config.CardConfig;

/**
 * One page of the home screen's card pager. It shows entry "position" of the CardConfig arrays
 * (icon, title and colour) on a CardView, and a tap opens that entry's activity.
 */
public class CardFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    /**
     * Set on every onCreateView, so it refers to the latest inflated view; it stays null until the
     * first one.
     */
    private CardView cardView;

    /**
     * The public empty constructor is kept for the system, which rebuilds fragments with it, and
     * for CardPagerAdapter's placeholders; use newInstance for a real card.
     */
    public CardFragment() {
    }

    /**
     * Builds the card for one menu position. The position travels in the arguments, so it
     * survives the fragment being recreated.
     *
     * @param position index into every CardConfig array.
     * @return the card fragment.
     */
    public static CardFragment newInstance(int position) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_card, container, false);
        cardView = rootView.findViewById(R.id.fragment_card_card_view);
        ImageView iconView = rootView.findViewById(R.id.fragment_card_image_view_icon);
        TextView titleView = rootView.findViewById(R.id.fragment_card_text_view_title);

        // A fragment without arguments is one of the adapter's placeholders and shows card 0.
        final int position = getArguments() != null ? getArguments().getInt(ARG_POSITION, 0) : 0;

        // Every CardConfig array is read at the same index, so position must be in range for all
        // of them; an out-of-range value throws ArrayIndexOutOfBoundsException here.
        iconView.setImageResource(CardConfig.iconIds[position]);
        titleView.setText(CardConfig.titleIds[position]);
        cardView.setCardBackgroundColor(ContextCompat.getColor(rootView.getContext(), CardConfig.colorIds[position]));

        // A hidden card keeps its page, so the pager's count and order stay as CardConfig has them.
        if (!CardConfig.visibleFlags[position]) {
            cardView.setVisibility(View.INVISIBLE);
        }

        // The listener captures the final position, so each card always opens the entry it was
        // built for.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled card takes the tap and does nothing.
                if (CardConfig.enabledFlags[position] && getActivity() != null) {
                    // The cast means each activities entry must be a Class; any other object fails
                    // with ClassCastException, but only when the card is tapped.
                    Intent intent = new Intent(getActivity(), (Class<?>) CardConfig.activities[position]);
                    startActivity(intent);
                }
            }
        });
        return rootView;
    }

    /**
     * CardShadowTransformer reads this through CardPagerAdapter to raise the centred card.
     *
     * @return the card, or null until the view has been created.
     */
    public CardView getCardView() {
        return cardView;
    }
}
