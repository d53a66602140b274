package srv.controller.ticket.timeline;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * Calculates the deadlines of tickets along the working hours of their resources: the reaction time of the options
 * (tblOptionen.reaktZeit, in minutes) counted only in the working hours of the resource, from the start given.
 */
public class ResourceTimelineManager {
    private static final ResourceTimelineManager INSTANCE = new ResourceTimelineManager();

    /** Guards against working hours without any working minute. */
    private static final int MAX_DAYS = 366;

    private ResourceTimelineManager() {
    }

    /**
     * @return the instance
     */
    public static ResourceTimelineManager getInstance() {
        return INSTANCE;
    }

    /**
     * The deadline of a ticket of the resource that starts now.
     *
     * @param resID the numeric id of the resource
     * @param priID the id of the priority of the ticket, null for none
     * @return the deadline, null if there is no reaction time or resource
     */
    @Nullable
    public Date calcDeadline(int resID, @Nullable Integer priID) {
        return calcTargetTime(resID, priID == null ? 0 : priID.intValue(), new Timestamp(System.currentTimeMillis()));
    }

    /**
     * The deadline of a ticket of the resource that starts at the given time.
     *
     * @param resID the numeric id of the resource
     * @param priID the id of the priority of the ticket
     * @param start the start
     * @return the deadline, null if there is no reaction time or resource
     */
    @Nullable
    public Date calcTargetTime(int resID, int priID, Timestamp start) {
        int minutes = readReactionTime();
        UserGroupInfo resource = HDUsersAndGroups.getResource(resID);
        if (minutes <= 0 || resource == null) {
            return null;
        }
        ResourceFieldWorkingHours.WorkingHours hours = resource.getValue(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
        if (hours == null) {
            hours = HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getDefaultValue();
        }
        LocalDateTime time = addWorkingMinutes(start.toLocalDateTime(), minutes, hours);
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * @param start the start
     * @param minutes the working minutes to add
     * @param hours the working hours
     * @return the time when the minutes are worked, null if the working hours have no working time
     */
    @Nullable
    static LocalDateTime addWorkingMinutes(LocalDateTime start, int minutes, ResourceFieldWorkingHours.WorkingHours hours) {
        LocalDateTime time = start;
        long left = minutes;
        for (int day = 0; day <= MAX_DAYS; day++) {
            ResourceFieldWorkingHours.HourRange range = hours.getHourRange(time.getDayOfWeek());
            if (range != null) {
                LocalDateTime from = time.toLocalDate().atTime(range.getStart());
                LocalDateTime to = time.toLocalDate().atTime(range.getEnd());
                if (time.isAfter(from)) {
                    from = time;
                }
                if (from.isBefore(to)) {
                    long available = java.time.Duration.between(from, to).toMinutes();
                    if (left <= available) {
                        return from.plusMinutes(left);
                    }
                    left -= available;
                }
            }
            time = time.toLocalDate().plusDays(1).atTime(LocalTime.MIDNIGHT);
        }
        return null;
    }

    private static int readReactionTime() {
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        try (Connection con = factory.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT reaktZeit FROM tblOptionen")) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
