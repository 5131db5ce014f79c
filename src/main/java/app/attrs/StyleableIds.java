package app.attrs;

public abstract class StyleableIds {
    // Individual constants
    public static int unusedInt    = 0;
    /**
     * These fields are not final, so any assignment changes what every reader sees. The values 0
     * to 5 cover the six positions of baseAttrs.
     */
    public static int valueOne    = 1;
    public static int valueTwo    = 2;
    public static int valueThree    = 3;
    public static int valueFour    = 4;
    public static int valueFive    = 5;
    public static int unusedIntI    = 0;
    public static int valueOneJ    = 1;
    public static int unusedIntL    = 0;
    public static int valueOneM    = 1;
    public static int valueTwoN    = 2;
    public static int valueThreeO    = 3;

    // Attribute arrays (TypedArray)
    public static int[] baseAttrs         = { 0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D };
    /**
     * Every array lists its ids in ascending order, and a TypedArray built from one is read by
     * position, so inserting an id shifts the index of each later entry.
     */
    public static int[] pairAttrs         = { 0x010100D0, 0x01010199 };
    public static int[] borderAttrs       = { 0x01010199, 0x01010449, 0x0101044A, 0x0101044B };
    public static int[] scaleAttrs        = { 0x010101A5, 0x0101031F, 0x01010647, 0x7f04002c, 0x7f040138 };
    public static int[] paddingAttrs      = { 0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040102, 0x7f040103, 0x7f040104, 0x7f040105, 0x7f040106 };
    public static int[] layoutAttrs       = { 0x01010532, 0x01010533, 0x0101053F, 0x0101056F, 0x01010570, 0x7f0400fd, 0x7f040107, 0x7f040108, 0x7f040109, 0x7f040249 };
    public static int[] textAttrs         = { 0x0101019D, 0x0101019E, 0x010101A1, 0x010101A2, 0x010101A3, 0x010101A4, 0x01010201, 0x0101020B, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
    public static int[] stateAttrs        = { 0x010101A5, 0x01010514 };
    /**
     * This has the same ids in the same order as baseAttrs but is a separate array, so changing
     * one leaves the other as it is.
     */
    public static int[] commonAttrs       = { 0x0101011C, 0x01010194, 0x01010195, 0x01010196, 0x0101030C, 0x0101030D };
    public static int[] singleAttr        = { 0x01010199 };
}
