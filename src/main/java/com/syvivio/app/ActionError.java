package com.syvivio.app;

/**
 * A local action failed in a way the user can correct. Carries a title, the button label and the
 * page to open for the fix.
 */
final class ActionError extends IllegalArgumentException {
  final String title;
  final String button;
  final String target;

  ActionError(String title, String message, String button, String target) {
    super(message);
    this.title = title;
    this.button = button;
    this.target = target;
  }

  /**
   * A null or empty service leaves the service name out of the message. The target "lines" names
   * the page the button opens.
   */
  static ActionError simSetup(String service) {
    return new ActionError("بيانات الشريحة ناقصة",
        "لم يُكتب الرمز السري أو كود الموزع"
        + (service == null || service.isEmpty() ? "" : " لخدمة «" + service + "»") + " بعد.\n\n"
        + "افتح «إعدادات التحويل»، اختر مكان الشريحة، واكتب الرمز السري وكود الموزع للشركة، "
        + "ثم اضغط «حفظ الإعدادات».",
        "فتح إعدادات التحويل",
        "lines");
  }

  /**
   * The service name follows the same null or empty rule. The target "prices" names the page to
   * open.
   */
  static ActionError noBands(String service) {
    return new ActionError("لا يوجد جدول فئات",
        "لا يوجد جدول فئات لهذه الخدمة"
        + (service == null || service.isEmpty() ? "" : " («" + service + "»)")
        + ".\n\n"
        + "أضف الفئات (الكمية والسعر) من «جداول الأسعار»، أو اكتب الكمية مباشرة في خانة الرصيد.",
        "فتح جداول الأسعار",
        "prices");
  }
}
