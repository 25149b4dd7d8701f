package com.zoho.livechat.android;

/**
 * Drawables (R.drawable) of the message rows; the resource files are the lowercase names.
 */
public final class m_2 {
    public static final int D1 = R.drawable.d1;
    public static final int W2 = R.drawable.w2;
    public static final int Z2 = R.drawable.z2;
    public static final int d3 = R.drawable.d3;
    public static final int j3 = R.drawable.j3;
    public static final int k3 = R.drawable.k3;
    public static final int l3 = R.drawable.l3;

    private m_2() {
    }
}
