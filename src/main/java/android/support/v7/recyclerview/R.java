package android.support.v7.recyclerview;

public final class R {
    public static final class styleable {
        public static final int RecyclerView_android_descendantFocusability = 0x00000001;
        public static final int RecyclerView_android_orientation = 0x00000000;
        public static final int RecyclerView_layoutManager = 0x00000002;
        public static final int RecyclerView_reverseLayout = 0x00000003;
        public static final int RecyclerView_spanCount = 0x00000004;
        public static final int RecyclerView_stackFromEnd = 0x00000005;
        public static final int[] RecyclerView = {0x010100c4, 0x010100f1, 0x7f0400b6, 0x7f0400f2, 0x7f040102, 0x7f040108};
    }
}
