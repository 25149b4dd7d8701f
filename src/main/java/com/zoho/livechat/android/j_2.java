/*
 * Copies R.attr ids into fields of identical names, so each field equals the attribute it is named
 * after. These are attribute ids, not colour values, so code must resolve them against the current
 * theme before it has a colour.
 */
package com.zoho.livechat.android;

/**
 * Theme colour attributes (R.attr) of the message rows, under their resource names.
 */
public final class j_2 {
    public static final int A = R.attr.A;
    public static final int B = R.attr.B;
    public static final int C = R.attr.C;
    public static final int D = R.attr.D;
    public static final int E = R.attr.E;
    public static final int F = R.attr.F;
    public static final int G = R.attr.G;
    public static final int P = R.attr.P;
    public static final int a = R.attr.a;
    public static final int c1 = R.attr.c1;
    public static final int d1 = R.attr.d1;
    public static final int j = R.attr.j;
    public static final int k1 = R.attr.k1;
    public static final int l1 = R.attr.l1;
    public static final int m1 = R.attr.m1;
    public static final int n = R.attr.n;
    public static final int o = R.attr.o;
    public static final int p = R.attr.p;
    public static final int q = R.attr.q;
    public static final int r = R.attr.r;
    public static final int s = R.attr.s;
    public static final int t = R.attr.t;
    public static final int u = R.attr.u;
    public static final int v = R.attr.v;
    public static final int w = R.attr.w;
    public static final int x = R.attr.x;
    public static final int y = R.attr.y;
    public static final int z = R.attr.z;

    /**
     * The private constructor keeps the class a holder of static fields only.
     */
    private j_2() {
    }
}
