package com.solrevel.paymentsdk;

public final class R {
  private R() {}

  public static final class id {
    public static int payment_view = 2131296752;

    public static int payment_webview_container = 2131296753;

    public static int webview_payment = 2131296981;

    private id() {}
  }

  public static final class layout {
    public static int activity_tosspayment = 2131492904;

    public static int view_payment_widget = 2131493055;

    public static int view_tosspayment = 2131493056;

    private layout() {}
  }
}
