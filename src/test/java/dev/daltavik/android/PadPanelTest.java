package dev.daltavik.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PadPanelTest {
    @Test
    public void tabStepsAndStopsAtBothEnds() {
        assertEquals(1, PadPanel.tab(0, 1, 4));
        assertEquals(2, PadPanel.tab(3, -1, 4));
        assertEquals(0, PadPanel.tab(0, -1, 4));
        assertEquals(3, PadPanel.tab(3, 1, 4));
    }

    @Test
    public void storedChoicesBecomeValidOnes() {
        assertEquals(2, PadPanel.open(2));
        assertEquals(0, PadPanel.open(3));
        assertEquals(0, PadPanel.open(-1));
        // The panel look is an ordered scale: out of range goes to the nearest end.
        assertEquals(1, PanelLook.of(1));
        assertEquals(2, PanelLook.of(7));
        assertEquals(0, PanelLook.of(-3));
    }
}
