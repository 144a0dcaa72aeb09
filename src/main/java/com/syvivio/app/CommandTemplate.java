package com.syvivio.app;

/** تركيب أوامر USSD من قالب. */
public final class CommandTemplate {
    private CommandTemplate() {}

    /**
     * يدعم: {@code p} رقم المستلم، {@code m} مبلغ التحويل، و{@code c} كود الزبون.
     * القالب الذي يحوي {@code $} أو {@code &} مرفوض.
     */
    public static String expand(String commandTemplate, String phone, String customerCode,
            String amount) {
        if (commandTemplate == null || commandTemplate.isEmpty()) {
            throw ActionError.simSetup("");
        }
        // رموز قالب الإعداد ($ و &) غير مقبولة في أمر الخدمة.
        if (commandTemplate.contains("$") || commandTemplate.contains("&")) {
            throw ActionError.simSetup("");
        }
        String receiver = Numbers.phone(phone);
        String customer = Numbers.latin(customerCode);
        if (commandTemplate.contains("p")) {
            if (!receiver.matches("[0-9]{3,15}")) {
                throw new IllegalArgumentException("رقم المستلم غير صحيح");
            }
            // رقم من 9 خانات يبدأ بـ 9 يُكمَل بصفر في أوله.
            if (receiver.length() == 9 && receiver.startsWith("9")) receiver = "0" + receiver;
            // الصيغة المحلية 09 يجب أن تكون 10 خانات.
            if (receiver.startsWith("09") && receiver.length() != 10) {
                throw new IllegalArgumentException("رقم الموبايل يجب أن يكون 10 خانات");
            }
        }
        if (commandTemplate.contains("c") && !customer.matches("[0-9]{1,24}")) {
            throw new IllegalArgumentException("أدخل كود الزبون الصحيح");
        }
        // "p" and "c" are replaced as plain letters, so every occurrence is filled. With "963p",
        // the leading 0 is dropped: 0933123456 gives 963933123456.
        String command = commandTemplate
                .replace("p", commandTemplate.contains("963p") && receiver.startsWith("0") ? receiver.substring(1) : receiver)
                .replace("c", customer);
        if (commandTemplate.contains("m")) {
            command = command.replace("m", Numbers.text(Numbers.positive(amount)));
        }
        // Any placeholder letter still present, or any other symbol, fails this check. Only "*",
        // digits and a final "#" pass.
        if (!command.matches("\\*[0-9*]+#")) {
            throw new ActionError("نموذج الخدمة غير صحيح",
                    "أمر USSD لهذه الخدمة غير مكتمل أو فيه رموز غير مسموحة.\n\nراجعه من «الخدمات المخصصة»، أو أعد كتابة الرمز والكود من «إعدادات التحويل».",
                    "فتح الخدمات المخصصة", "profiles");
        }
        return command;
    }

    /** يملأ قالب الإعداد: {@code $$$$$} بالرمز السري و{@code &&&&&} بمعرّف الخط. */
    public static String configure(String commandTemplate, String password, String line) {
        // Only exact five-character runs are replaced. Each value is validated only when its
        // placeholder appears in the template.
        String secret = Numbers.latin(password);
        String id = Numbers.latin(line);
        if (commandTemplate.contains("$$$$$") && !secret.matches("[0-9]{1,20}")) {
            throw new IllegalArgumentException("أدخل الرمز السري للخط");
        }
        if (commandTemplate.contains("&&&&&") && !id.matches("[0-9]{1,20}")) {
            throw new IllegalArgumentException("أدخل معرّف الخط");
        }
        return commandTemplate.replace("$$$$$", secret).replace("&&&&&", id);
    }
}
