/*
 * Builds the critical notification shown to holders of the named-user license permissions when
 * licenses run short. createNotification refreshes the shared LicenceInfo from current license
 * data and formats the licensed and used counts into a localized message. An expired test date
 * replaces title and message. getId and getPeriodKey give the notification a fixed identity and a
 * key that changes daily.
 */
package srv;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.ServerPluginManager;

import java.util.Calendar;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Displays a notification if not enough HD_Named_User licenses are available.
 */
public class HdLicenseErrorNotificationGenerator extends PermissionNotificationGenerator {

    /**
     * The license error notification ID.
     */
    public static final GUID LICENSE_ERROR_NOTIFICATION_ID = GUID.valueOf("lfjvirn43459ns23jfm");

    /**
     * Passes the named-user license permissions to the base generator, which uses them to decide
     * who receives the notification.
     */
    public HdLicenseErrorNotificationGenerator() {
        super(HdPermissions.getNamedUserLicensePermissions());
    }

    @Nullable
    @Override
    public String getPeriodKey() {
        // Day of year, 1 to 366, so the key changes daily but repeats each year; for example the
        // 5th of January yields "5".
        return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    @Nonnull
    @Override
    public GUID getId() {
        return LICENSE_ERROR_NOTIFICATION_ID;
    }

    /**
     * Fixed string shared by all instances of this notification.
     */
    public String getGroupingKey() {
        return "hdlicenseerror";
    }

    @Override
    public Notification createNotification() {
        Properties licenseProps = new Properties();
        // Collects the current license data into a fresh Properties object, then updates the
        // LicenceInfo singleton from it so the counts read below are current.
        HdLicenseObserver.addLicenseData(licenseProps, null);
        LicenceInfo licenseInfo = LicenceInfo.getInstance();
        licenseInfo.updateLicenceInformations(licenseProps);
        // Without a license problem the code only logs a debug trace, built from a Throwable so it
        // carries a stack, and still creates the notification.
        if (!licenseInfo.gotLicenceProblem()) {
            HDLogger.debug(new Throwable("No license problem but the notification is still active...???"));
        }
        int count = licenseInfo.getLicenceCount();
        int used = licenseInfo.getUsedLicences();
        // Messages come from the server's language bundle; the count fills the first placeholder
        // and the used licenses the second.
        I18nMessages msg = new I18nMessages(ServerUtilities.hdsLangRess.getBaseBundleName(), this);
        String errorMsgToDisplay = msg.getMsg("LicenseProblemNotification.message", String.valueOf(count),
                String.valueOf(used));
        String errorTitleToDisplay = msg.getMsg("LicenseProblemNotification.title");
        // An expired date takes precedence and replaces both title and message with the trial-end
        // translations.
        if (ConfigKeyParser.getCurrent().hasExpiredDate()) {
            errorMsgToDisplay = ServerPluginManager.getInstance().getSingleInstance(LocalizationBundle.class)
                    .getTranslation("TestversionEnds");
            errorTitleToDisplay = ServerPluginManager.getInstance().getSingleInstance(LocalizationBundle.class)
                    .getTranslation("TestversionEnds.title");
        }
        Notification notification = new Notification(errorTitleToDisplay, errorMsgToDisplay);
        // Always marked critical, whichever message was chosen.
        notification.setCritical(true);
        return notification;
    }

}
