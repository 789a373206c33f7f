package tech.dalsalor.android.adapters;

import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tech.dalsalor.android.fragments.CardFragment;
import tech.dalsalor.android.config.CardConfig;

/**
 * Pager adapter with a fixed count of itemCount cards; it also serves card views and elevation
 * through CardConfig.
 */
public class CardPagerAdapter extends FragmentPagerAdapter implements CardConfig {

    private final List<CardFragment> cards = new ArrayList<>();
    private final float cardElevation;

    public CardPagerAdapter (FragmentManager fm, float cardElevation) {

        super(fm);
        this.cardElevation = cardElevation;

        // Prefill itemCount slots so that set(position) in instantiateItem(ViewGroup, int) never goes past the
        // end of the list.
        for (int i = 0; i < itemCount; i++) {
            addCard(new CardFragment());
        }

    }

    private void addCard (CardFragment card) {

        cards.add(card);

    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        return CardFragment.newInstance(position);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Swap the placeholder for the fragment super returns so getCardView reads that one; the
        // cast holds because getItem(int) only yields CardFragment.
        Object fragment = super.instantiateItem(container, position);
        cards.set(position, (CardFragment) fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public float getCardElevation() {
        return cardElevation;
    }

    @Override
    public int getSpanCount() {
        return cards.size();
    }

    @Override
    public CardView getCardView(int position) {
        return cards.get(position).getCardView();
    }


}
