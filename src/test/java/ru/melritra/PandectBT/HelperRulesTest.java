/*
 * Checks three helpers on their own: Converter.bytesToInt in both byte orders, CRC32.calculate
 * against a known check value, and which of its four callbacks EndlessScrollRecyclListener picks
 * after layout and after scrolls. The list helper lays out a real RecyclerView so the listener
 * sees true scroll extents. The listener reports through a one-element array that the test reads
 * after each step.
 */
package ru.melritra.PandectBT;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import ru.melritra.PandectBT.helper.CRC32;
import ru.melritra.PandectBT.helper.EndlessScrollRecyclListener;
import ru.melritra.PandectBT.helper.converter.Converter;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    @Test
    public void twoByteValuesReadInEitherOrder() {
        // Little-endian reads the first byte as the low one, so 1 + 2×256 = 0x0201 (513);
        // big-endian reverses this and gives 0x0102 (258).
        assertEquals(0x0201, Converter.bytesToInt(new byte[]{1, 2}, ByteOrder.LITTLE_ENDIAN));
        assertEquals(0x0102, Converter.bytesToInt(new byte[]{1, 2}, ByteOrder.BIG_ENDIAN));
    }

    @Test
    public void crcCheckValue() {
        // The register starts at all ones, and the ASCII digits 1 to 9 must then give 0xCBF43926,
        // the usual CRC-32 check value. The L suffix keeps the expected value positive.
        assertEquals(0xCBF43926L, new CRC32().calculate(0xFFFFFFFF, "123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    /** A 300 px wide horizontal list of 100 px items; the listener records the last case it was told. */
    private static RecyclerView list(int items, String[] last) {
        RecyclerView rv = new RecyclerView(Host.app());
        rv.setLayoutManager(new LinearLayoutManager(Host.app(), LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                // Fixed 100 px items against a 300 px width make the scroll extents exact: two
                // items fit with room to spare, and six overflow by 300 px.
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(v) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return items; }
        });
        rv.addOnScrollListener(new EndlessScrollRecyclListener() {
            public void onScrolledMiddle() { last[0] = "middle"; }
            public void onNoScroll() { last[0] = "none"; }
            public void onScrolledToEnd() { last[0] = "end"; }
            public void onScrolledToStart() { last[0] = "start"; }
        });
        // An exact 300×100 measure and layout let RecyclerView create children without a window.
        // Layout alone dispatches a scroll event, which is why the two-item list reports before
        // any scrollBy.
        rv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 300, 100);
        return rv;
    }

    @Test
    public void scrollListenerReportsWhichWaysCanStillScroll() {
        String[] last = new String[1];
        // Two items cover 200 of 300 px, so neither direction can scroll.
        list(2, last);
        assertEquals("none", last[0]);

        RecyclerView rv = list(6, last);
        // Six items span 600 px. Scrolling 150 px in leaves 150 px behind and 150 px ahead, so
        // both directions stay open.
        rv.scrollBy(150, 0);
        assertEquals("middle", last[0]);
        // RecyclerView stops at the end, so the oversized scroll lands at offset 300 with nothing
        // left ahead.
        rv.scrollBy(1000, 0);
        assertEquals("end", last[0]);
        // This returns to offset 0 with content only ahead.
        rv.scrollBy(-1000, 0);
        assertEquals("start", last[0]);
    }
}
