package tech.dalsalor.android.adapters;

import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.e.a.i;
import androidx.e.a.n;

import java.util.ArrayList;
import java.util.List;

import tech.dalsalor.android.fragments.CardFragment;
import tech.dalsalor.android.utils.CardConfig;

/**
 * Pager adapter with a fixed count of CARD_COUNT cards; it also serves card views and elevation
 * through CardConfig.
 */
public class CardPagerAdapter extends n implements CardConfig {

    private final List<CardFragment> cards = new ArrayList<>();
    private final float cardElevation;

    public CardPagerAdapter (i fm, float cardElevation) {

        super(fm);
        this.cardElevation = cardElevation;

        // Prefill CARD_COUNT slots so that set(position) in a(ViewGroup, int) never goes past the
        // end of the list.
        for (int i = 0; i < CARD_COUNT; i++) {
            addCard(new CardFragment());
        }

    }

    private void addCard (CardFragment card) {

        cards.add(card);

    }

    @Override
    public androidx.e.a.d a(int position) {
        return CardFragment.newInstance(position);
    }
    @Override
    public Object a(ViewGroup container, int position) {
        // Swap the placeholder for the fragment super returns so getCardViewAt reads that one; the
        // cast holds because a(int) only yields CardFragment.
        Object o = super.a(container, position);
        cards.set(position, (CardFragment) o);
        return o;
    }

    @Override
    public int b() {
        return cards.size();
    }

    @Override
    public float getCardElevation() {
        return cardElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return cards.get(position).getCardView();
    }


}
