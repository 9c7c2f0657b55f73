package com.nortafen.m2m.internal;

import android.content.Context;

final /* synthetic */ class M2MWebViewActivity$$Lambda$1 implements Runnable {
    private final Context arg$1;

    private M2MWebViewActivity$$Lambda$1(Context context) {
        this.arg$1 = context;
    }

    public static Runnable lambdaFactory$(Context context) {
        return new M2MWebViewActivity$$Lambda$1(context);
    }

    @Override
    public void run() {
        M2MWebViewActivity.lambda$launch$0(this.arg$1);
    }
}
