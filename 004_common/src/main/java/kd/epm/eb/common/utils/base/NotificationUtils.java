/*
 * Shows a NotificationException on a form view as an error, tip or success notification, chosen by
 * its type string.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.NotificationException;
import kd.epm.eb.common.pojo.NotificationTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class NotificationUtils {
    public static void showNotification(IFormView formView, NotificationException notificationException) {
        // A blank message is replaced with text taken from the wrapped throwable, and the
        // exception object itself is updated.
        if (StringUtils.isBlank(notificationException.getMessageString())) {
            notificationException.setMessageString(ThrowableUtils.getMessageString(notificationException.getThrowable()));
        }
        if (NotificationTypeEnum.Error.name().equals(notificationException.getTypeString())) {
            formView.showErrorNotification(notificationException.getMessageString());
        }else if (NotificationTypeEnum.Tip.name().equals(notificationException.getTypeString())) {
            formView.showTipNotification(notificationException.getMessageString());
        }else if (NotificationTypeEnum.Success.name().equals(notificationException.getTypeString())) {
            formView.showSuccessNotification(notificationException.getMessageString());
        }else {
            formView.showTipNotification(notificationException.getMessageString());
        }
    }
}
