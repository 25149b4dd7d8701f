/*
 * Repeats a set of R.id values as public static int fields with the same names, so Java code can
 * reach these view ids through this one class. Each field only reads the R.id entry of the same
 * name. The class keeps no other state and adds no behaviour.
 */
package com.zoho.livechat.android;

/**
 * View ids (R.id) of the message rows, under their resource names.
 */
public final class n_2 {
    public static final int A0 = R.id.A0;
    public static final int B = R.id.B;
    public static final int B0 = R.id.B0;
    public static final int C0 = R.id.C0;
    public static final int D0 = R.id.D0;
    public static final int E0 = R.id.E0;
    public static final int F0 = R.id.F0;
    public static final int F1 = R.id.F1;
    public static final int H0 = R.id.H0;
    public static final int I0 = R.id.I0;
    public static final int J0 = R.id.J0;
    public static final int K0 = R.id.K0;
    public static final int L0 = R.id.L0;
    public static final int M0 = R.id.M0;
    public static final int N0 = R.id.N0;
    public static final int P6 = R.id.P6;
    public static final int U9 = R.id.U9;
    public static final int V6 = R.id.V6;
    public static final int V9 = R.id.V9;
    public static final int W6 = R.id.W6;
    public static final int W9 = R.id.W9;
    public static final int f3 = R.id.f3;
    public static final int m6 = R.id.m6;
    public static final int n6 = R.id.n6;
    public static final int s1 = R.id.s1;
    public static final int t1 = R.id.t1;
    public static final int t2 = R.id.t2;
    public static final int u1 = R.id.u1;
    public static final int u2 = R.id.u2;
    public static final int v2 = R.id.v2;
    public static final int w2 = R.id.w2;
    public static final int w6 = R.id.w6;
    public static final int x0 = R.id.x0;
    public static final int x6 = R.id.x6;
    public static final int y0 = R.id.y0;
    public static final int z0 = R.id.z0;

    /**
     * The private constructor stops the class from being created; only its static fields are used.
     */
    private n_2() {
    }
}
