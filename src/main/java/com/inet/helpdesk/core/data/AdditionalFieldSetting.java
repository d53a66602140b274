package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;

/**
 * configuration for additional fields
 */
@InternalApi
public interface AdditionalFieldSetting {

    /**
     * retrieves an image name
     * @param fieldData the field data
     * @param width of the box for size orientation
     * @param height of the box for size orientation
     * @param restURL for preview images
     * @return the file name of an image
     */
    String getImageName(String fieldData, int width, int height, String restURL);

    /**
     * defines the name and display name of a provided field data
     *
     * @param localization user language for display
     * @return the list of fields
     */
    List<FieldData> getFieldData(Localization localization);


    /**
     * definition of a field data item
     */
    @InternalApi
    public static class FieldData {

        /**
         * Name and display name are fixed at construction, since the class has no setters.
         */
        private String name;
        private String displayName;
        /**
         * -1 marks a field without input. It stays -1 when the two-argument constructor is used.
         */
        private int maxLength = -1;

        /**
         * create a FieldData
         *
         * @param name The internal name of the field
         * @param displayName The display name of the field
         * @param maxLength the max length for an editable field, -1 no input
         */
        public FieldData(String name, String displayName, int maxLength) {
            this.name = name;
            this.displayName = displayName;
            this.maxLength = maxLength;
        }

        /**
         * create a FieldData
         *
         * @param name The internal name of the field
         * @param displayName The display name of the field
         */
        public FieldData(String name, String displayName) {
            // maxLength keeps its initial value of -1, so a field created this way takes no input.
            this.name = name;
            this.displayName = displayName;
        }

        /**
         * get the internal name of the field
         * @return the internal field name
         */
        public String getName() {
            return name;
        }

        /**
         * get the display name of the field
         * @return the field display name
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * get the max length for an editable field, -1 no input
         * @return the max length of the field value
         */
        public int getMaxLength() {
            return maxLength;
        }

        /**
         * Get the value of the given ticket.
         *
         * @param ticket The ticket
         * @return The value, or null if the value should not be displayed
         */
        public Object getValue(TicketVO ticket) {
            // The base class never supplies a value. By this method's contract a null value is not
            // displayed, so subclasses override this to show data.
            return null;
        }
    }

}
