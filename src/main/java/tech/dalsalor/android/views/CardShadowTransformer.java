/*
 * Acts as the pager's scroll listener and ties each scroll position to card elevations through the
 * adapter. The constructor fixes the base elevation and registers the listener, and enableShadow
 * switches the effect on or off. onPageScrolled then recomputes every card's elevation on each
 * scroll callback, and setElevation writes it to whatever CardView the adapter has for that index.
 */
package tech.dalsalor.android.views;

import android.content.Context;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.CardPagerAdapter;

/**
 * Raises the card nearest the centre of the home screen's pager. While the pager scrolls, the
 * card that leaves the centre sinks back to the base elevation as the one that comes in rises,
 * in proportion to the scroll offset. The pages themselves are not moved.
 */
public class CardShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    /**
     * The centred card's elevation is the base elevation times this factor.
     */
    private static final float MAX_ELEVATION_FACTOR = 4f;

    private final CardPagerAdapter adapter;
    private final float baseElevation;
    /**
     * Starts false, so scrolling changes nothing until enableShadow(true) is called.
     */
    private boolean shadowEnabled = false;

    /**
     * Registers itself on the pager for its scroll events. The base elevation is the adapter's;
     * when that is 0 the card_shadow_base_elevation dimension is used, so the centred card still
     * stands out.
     *
     * @param context  used to read the fallback elevation.
     * @param viewPager the pager whose scroll drives the shadows.
     * @param adapter  source of the card views and their elevation.
     */
    public CardShadowTransformer(Context context, ViewPager viewPager, CardPagerAdapter adapter) {
        this.adapter = adapter;
        float elevation = adapter.getCardElevation();
        if (elevation <= 0) {
            elevation = context.getResources().getDimension(R.dimen.card_shadow_base_elevation);
        }
        // Read once, so a later change to the adapter's elevation does not reach this transformer.
        baseElevation = elevation;
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * With shadows off every card stays at the base elevation.
     *
     * @param enable true to raise the centred card.
     */
    public void enableShadow(boolean enable) {
        shadowEnabled = enable;
        if (!enable) {
            // Turning shadows off flattens all cards at once rather than waiting for a scroll,
            // which onPageScrolled would ignore anyway while disabled.
            for (int i = 0; i < adapter.getCount(); i++) {
                setElevation(i, baseElevation);
            }
        }
    }

    /**
     * The shadows follow the scroll in onPageScrolled, so pages are left where the pager puts
     * them.
     */
    @Override
    public void transformPage(View page, float position) {
    }

    /**
     * "position" is the card at the left of the centre and positionOffset how far the next card
     * has come in, from 0 to 1. For example, half way between cards 1 and 2 both stand at the
     * middle of base and raised elevation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!shadowEnabled) {
            return;
        }
        // The extra height added on top of the base. For example, a base of 2 gives a raise of 6,
        // so the centred card sits at 8. At positionOffset 0.25, card position gets 2 + 6 × 0.75 =
        // 6.5 and the next card gets 2 + 6 × 0.25 = 3.5.
        float raise = baseElevation * (MAX_ELEVATION_FACTOR - 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (i == position) {
                setElevation(i, baseElevation + raise * (1 - positionOffset));
            } else if (i == position + 1) {
                setElevation(i, baseElevation + raise * positionOffset);
            } else {
                // Cards away from the centre are reset too, so none stays raised after a jump.
                setElevation(i, baseElevation);
            }
        }
    }

    /**
     * Selection and scroll-state changes need no handling, since every scroll step already sets
     * all elevations.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Cards whose view is not created yet are skipped; they are set on the next scroll.
     */
    private void setElevation(int position, float elevation) {
        CardView cardView = adapter.getCardView(position);
        if (cardView != null) {
            cardView.setCardElevation(elevation);
        }
    }
}
