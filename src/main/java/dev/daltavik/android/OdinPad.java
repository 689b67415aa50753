/*
 * Recognises the Odin controller from its USB vendor id plus either its product id or its device
 * name. It decides whether the controller keeps its name-labelled buttons by comparing an OS
 * property with the Xbox value. Callers read the property with style() and pass the result to
 * labelled().
 */
package dev.daltavik.android;

/**
 * The Odin controller's identity and its OS-supplied button style.
 *
 * <p>The controller is recognised by {@link #VENDOR} together with either {@link #PRODUCT_THOR}
 * or the device name {@link #NAME}. The OS may set the button shape with {@link #STYLE_PROPERTY}:
 * it is taken as Xbox when it reads {@link #STYLE_XBOX}, and otherwise the name-label style is
 * kept. The property is read defensively: a missing property or a reflection failure leaves the
 * label style intact.</p>
 */
final class OdinPad {

    /** USB vendor id of the Odin Controller. */
    static final int VENDOR = 0x2020;
    /** USB product id of the Odin Controller. */
    static final int PRODUCT_THOR = 0x111;
    /** The device name, accepted in place of the product id. */
    static final String NAME = "Odin Controller";

    // The OS-set property. "1" selects the Xbox shape; other values are not treated as an answer.
    static final String STYLE_PROPERTY = "persist.sys.gamepad.type";
    static final String STYLE_XBOX = "1";

    private OdinPad() {}

    /**
     * The vendor must match; with product 0x111 the name is ignored, and otherwise the name must
     * equal NAME exactly, so a null name fails.
     */
    static boolean is(int vendor, int product, String name) {
        return vendor == VENDOR && (product == PRODUCT_THOR || NAME.equals(name));
    }

    static boolean labelled(int vendor, int product, String name, String style) {
        // A null style reads as "" and surrounding spaces are trimmed, so " 1 " counts as Xbox,
        // while "0" or "" keep the labels.
        return is(vendor, product, name) && !STYLE_XBOX.equals(style == null ? "" : style.trim());
    }

    /** The raw OS style value, or "" if it cannot be read. Never throws. */
    static String style() {
        try {
            // SystemProperties is reached by reflection; get(key, default) returns the "" default
            // when the property is unset.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, STYLE_PROPERTY, "");
            if (value instanceof String) return (String) value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return "";
    }
}
