package com.nortafen.m2m.internal;

import android.content.Context;

final /* synthetic */ class M2MWebViewActivity$$Lambda$2 implements Runnable {
    private final Context arg$1;

    private M2MWebViewActivity$$Lambda$2(Context context) {
        this.arg$1 = context;
    }

    public static Runnable lambdaFactory$(Context context) {
        return new M2MWebViewActivity$$Lambda$2(context);
    }

    @Override
    public void run() {
        M2MWebViewActivity.lambda$andFin$1(this.arg$1);
    }
}
