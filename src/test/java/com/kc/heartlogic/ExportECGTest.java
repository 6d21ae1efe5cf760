package com.kc.heartlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportECGTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Pixels of the color in the grid area from x1 to x2 and y1 to y2, in mm from the grid's top left corner. */
    private int inked(Bitmap page, int color, float x1, float x2, float y1, float y2) {
        int count = 0;
        // The grid's origin lies 5 mm from the page's left edge and 35 mm from its top.
        for (int x = (int) Utils.mm2px(context, 5 + x1); x < Utils.mm2px(context, 5 + x2); x++)
            for (int y = (int) Utils.mm2px(context, 35 + y1); y < Utils.mm2px(context, 35 + y2); y++)
                if (Math.abs(Color.red(page.getPixel(x, y)) - Color.red(color)) + Math.abs(Color.blue(page.getPixel(x, y)) - Color.blue(color)) < 100)
                    count++;
        return count;
    }

    @Test
    public void pagesStartEachRowsTraceAfterItsPause() {
        // a 1 mV spike (R peak) every 160 samples: rows 25 mm apart, 9 rows (1400 + 8 * 1600 samples) on the first page
        Float[] mv = new Float[14200 + 400 + 1600];
        int[] rPeaks = new int[mv.length];
        for (int i = 0; i < mv.length; i++) {
            mv[i] = i >= 14200 && i < 14600 ? 40f : i % 160 == 0 ? 1f : 0f; // the second page starts with a 2 s pause
            // Only the 1 mV samples are marked as R peaks, so the 40 mV block carries none.
            rPeaks[i] = mv[i] == 1f ? 1 : 0;
        }
        ExportECG export = new ExportECG(context, "", "", "", "", 0, 75, "", "", "", null, "", "", "",
                LibConfig.PCB_VERSION_TYPES.PCB_8, 1f, 25, false, false, rPeaks, null);

        Bitmap[] pages = export.export(new ExportECGParams(new ArrayList<>(Arrays.asList(new Float[][]{mv}))));

        // 14200 samples fill the first page, and the remaining 2000 go on the second.
        assertEquals(2, pages.length);
        // the first row of each page starts 25 mm in, after the calibration pulse; its trace starts there
        assertTrue(inked(pages[0], Color.BLACK, 27, 45, 14, 26) > 0);
        assertTrue(inked(pages[1], Color.BLACK, 27, 45, 14, 26) > 0);
    }

    /** An exporter at the given paper speed with its page layout set (an export of no rows). */
    private ExportECG exporter(int speed) {
        ExportECG export = new ExportECG(context, "", "", "", "", 0, 75, "", "", "", null, "", "", "",
                LibConfig.PCB_VERSION_TYPES.PCB_8, 1f, speed, false, false, null, null);
        export.export(new ExportECGParams(new ArrayList<>()));
        return export;
    }

    @Test
    public void everyPageMovesOnThroughItsRow() {
        // Receives the index where the page stopped: length - 1 after a full page, length after a
        // failure.
        MutableInt next = new MutableInt();
        // 9 rows 1 mV tall below 0 mV fill the first page, as they do above it
        float[] below = new float[14200];
        for (int i = 0; i < below.length; i++)
            below[i] = i % 160 == 0 ? -4f : -5f;
        assertNotNull(exporter(25).exportPage(null, Color.BLACK, below, 0, below.length, 0, next));
        assertEquals(below.length - 1, next.intValue());

        // a row 23 mV tall fits no page with its 15 mm spacing: no page, its extremes are trimmed, then it fits
        float[] tall = new float[1400];
        tall[700] = 23f;
        ExportECG export = exporter(25);
        assertNull(export.exportPage(null, Color.BLACK, tall, 0, tall.length, 0, next));
        // This reuses the same exporter, so it relies on the trimming from the failed call before
        // it.
        assertNotNull(export.exportPage(null, Color.BLACK, tall, 0, tall.length, 0, next));
        assertEquals(tall.length - 1, next.intValue());

        // a page that fails (a speed below 25 mm/s divides by zero) ends its row
        exporter(10).exportPage(null, Color.BLACK, tall, 0, tall.length, 0, next);
        assertEquals(tall.length, next.intValue());
    }
}
