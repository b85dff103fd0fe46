/*
 * Checks the guide and about screens built by Robolectric: the guide's pager, dot row and caption
 * have to move together, the about text has to arrive as styled text, and each screen's back
 * button has to finish it.
 */
package com.quavador.assistant.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void guideMovesTheLitDotAndCaptionWithThePageAndBackCloses() {
        GuideScreen guide = Robolectric.setupActivity(GuideScreen.class);
        ViewGroup dots = guide.findViewById(R.id.viewGroup);
        ViewPager pager = guide.findViewById(R.id.viewPager);
        TextView caption = guide.findViewById(R.id.guide_tv);
        String[] captions = guide.getResources().getStringArray(R.array.guide_text_array);

        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(8, dots.getChildCount());
        assertLit(dots, 0);
        assertEquals(captions[0], caption.getText().toString());

        // Pages are visited out of order, including the last one and a step back. Smooth scrolling
        // is off, so the page change and its listener take effect at once.
        for (int page : new int[] {2, 7, 1}) {
            pager.setCurrentItem(page, false);
            assertLit(dots, page);
            assertEquals(captions[page], caption.getText().toString());
        }

        guide.findViewById(R.id.home_back_btn).performClick();
        assertTrue(guide.isFinishing());
    }

    /**
     * The lit index has to use ic_slide1 and every other dot ic_slide0; the assertion message
     * names the dot that failed.
     */
    private static void assertLit(ViewGroup dots, int lit) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
            assertEquals("dot " + i, i == lit ? R.drawable.ic_slide1 : R.drawable.ic_slide0, res);
        }
    }

    @Test
    public void aboutShowsFormattedTextAndBackCloses() {
        AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
        CharSequence text = ((TextView) about.findViewById(R.id.about_tv)).getText();
        assertTrue(text instanceof Spanned);
        // A StyleSpan together with no literal <b> shows that the markup became styling rather
        // than visible text.
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
        assertTrue(!text.toString().contains("<b>"));

        about.findViewById(R.id.home_back_btn).performClick();
        assertTrue(about.isFinishing());
    }
}
