// Stand-in for the Play services Awareness headphone-state result (shrunk name): the state and whether the query succeeded.
package com.google.android.gms.a.b;

public class a_2 {

    private final Status status;
    private final HeadphoneState headphoneState;

    /**
     * @param headphoneState {@link HeadphoneState#PLUGGED_IN} or {@link HeadphoneState#UNPLUGGED},
     *                       null when the query failed
     */
    public a_2(boolean success, Integer headphoneState) {
        this.status = new Status(success);
        this.headphoneState = headphoneState != null ? new HeadphoneState(headphoneState) : null;
    }

    /**
     * getHeadphoneState: null when unknown.
     */
    public HeadphoneState a() {
        return headphoneState;
    }

    /**
     * getStatus.
     */
    public Status j_() {
        return status;
    }

    public static class HeadphoneState {
        public static final int PLUGGED_IN = 1;
        public static final int UNPLUGGED = 2;

        private final int state;

        HeadphoneState(int state) {
            this.state = state;
        }

        /**
         * getState.
         */
        public int a() {
            return state;
        }

        @Override
        public String toString() {
            return "HeadphoneState{" + (state == PLUGGED_IN ? "PLUGGED_IN" : "UNPLUGGED") + '}';
        }
    }

    public static class Status {
        private final boolean success;

        Status(boolean success) {
            this.success = success;
        }

        /**
         * isSuccess.
         */
        public boolean c() {
            return success;
        }
    }
}
