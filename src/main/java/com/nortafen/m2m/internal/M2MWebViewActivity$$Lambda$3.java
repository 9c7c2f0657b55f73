package com.nortafen.m2m.internal;

final /* synthetic */ class M2MWebViewActivity$$Lambda$3 implements Runnable {
    private final M2MWebViewActivity arg$1;

    private M2MWebViewActivity$$Lambda$3(M2MWebViewActivity m2MWebViewActivity) {
        this.arg$1 = m2MWebViewActivity;
    }

    public static Runnable lambdaFactory$(M2MWebViewActivity m2MWebViewActivity) {
        return new M2MWebViewActivity$$Lambda$3(m2MWebViewActivity);
    }

    @Override
    public void run() {
        this.arg$1.lambda$onDestroy$2();
    }
}
