package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int coordinatorLayoutStyle = 2130969012;

    public static final int keylines = 2130969328;

    public static final int layout_anchor = 2130969346;

    public static final int layout_anchorGravity = 2130969347;

    public static final int layout_behavior = 2130969348;

    public static final int layout_dodgeInsetEdges = 2130969397;

    public static final int layout_insetEdge = 2130969410;

    public static final int layout_keyline = 2130969411;

    public static final int statusBarBackground = 2130969776;
  }

  public static final class id_2 {
    public static final int bottom = 2131361936;

    public static final int end = 2131362073;

    public static final int left = 2131362189;

    public static final int none = 2131362286;

    public static final int right = 2131362379;

    public static final int start = 2131362446;

    public static final int top = 2131362508;
  }

  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 2132018286;
  }

  public static final class styleable {
    public static final int[] CoordinatorLayout = { 2130969328, 2130969776 };

    public static final int[] CoordinatorLayout_Layout = { 16842931, 2130969346, 2130969347, 2130969348, 2130969397, 2130969410, 2130969411 };

    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static final int CoordinatorLayout_Layout_layout_anchor = 1;

    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static final int CoordinatorLayout_Layout_layout_behavior = 3;

    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static final int CoordinatorLayout_Layout_layout_keyline = 6;

    public static final int CoordinatorLayout_keylines = 0;

    public static final int CoordinatorLayout_statusBarBackground = 1;
  }
}
