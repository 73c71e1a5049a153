package android.support.v7.recyclerview;

public final class R {
    public static final class styleable {
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout;
        public static final int RecyclerView_spanCount;
        public static final int RecyclerView_stackFromEnd;
        public static final int[] RecyclerView;

        static {
            RecyclerView_android_orientation = 0;
            RecyclerView_reverseLayout = 3;
            RecyclerView_spanCount = 4;
            RecyclerView_stackFromEnd = 5;
            RecyclerView = new int[]{16842948, 16842993, 2130968754, 2130968837, 2130968858, 2130968865};
        }
    }
}
