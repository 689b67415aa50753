package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PictureFitTest {
    private static final float E = 1e-4f;

    @Test
    public void fitsKeepingTheAspectOrFillsWhenStretched() {
        // 16:9 in a 20:9 phone: 0.8 of the width, bars at the sides, centred.
        assertArrayEquals(new float[] { 0.1f, 0, 0.8f, 1 },
                PictureFit.rect(2000, 900, 0.5f, 0.5f, false, 100, 16f / 9f), E);
        // 16:9 in a portrait view: bars above and below, placed at the top.
        assertArrayEquals(new float[] { 0, 0, 1, 1080f / 1920 / (16f / 9f) },
                PictureFit.rect(1080, 1920, 0.5f, 0f, false, 100, 16f / 9f), E);
        assertArrayEquals(new float[] { 0, 0, 1, 1 },
                PictureFit.rect(2000, 900, 0.5f, 0.5f, true, 100, 16f / 9f), E);
    }

    @Test
    public void sizeScalesAndPlaceMovesThroughTheFreeSpace() {
        // Stretched at 80 %: 0.2 of each side is free; place 1 puts it at the far end.
        assertArrayEquals(new float[] { 0.2f, 0, 0.8f, 0.8f },
                PictureFit.rect(1000, 1000, 1f, 0f, true, 80, 16f / 9f), E);
        // Fitted 0.8 wide at 50 %: 0.4 wide, a quarter of the free 0.6 to the left.
        assertArrayEquals(new float[] { 0.15f, 0.25f, 0.4f, 0.5f },
                PictureFit.rect(2000, 900, 0.25f, 0.5f, false, 50, 16f / 9f), E);
    }

    @Test
    public void sizeIsNormalisedToFiftyToHundredInFives() {
        assertEquals(100, PictureFit.size(100));
        assertEquals(100, PictureFit.size(250));
        assertEquals(50, PictureFit.size(0));
        assertEquals(85, PictureFit.size(87));
        assertEquals(PictureFit.size(86), PictureFit.size(84));
    }
}
