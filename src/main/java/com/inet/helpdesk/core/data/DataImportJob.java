package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;

/**
 * DataImportJob as entry for the log.
 */
@JsonData
public class DataImportJob {

    /**
     * Serialized as JSON data. Every counter starts at 0, and error stays null until it is set.
     * All fields are plain ints and longs without synchronization, so updates from several threads
     * need outside coordination.
     */
    private String uid;
    private int entriesAdded;
    private int entriesUpdated;
    private int entriesDeleted;
    private int entriesReactivated;
    private int entriesDuplicates;
    private int entriesAddedSupervisors;
    private int entriesDeletedSupervisors;
    private int entriesError;
    private int entriesMissingLicense;
    private int entriesCount;
    private int entriesImported;
    private String error;
    /**
     * Start time in milliseconds
     */
    private long startTime;
    /**
     * End time in milliseconds
     */
    private long endTime;

    /**
     * Set the uid of the job
     *
     * @param uid the import name
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Set the entries added
     *
     * @param entriesAdded the entries added
     */
    public void setEntriesAdded(int entriesAdded) {
        this.entriesAdded = entriesAdded;
    }

    /**
     * Set the supervisors added
     *
     * @param entriesAdded the supervisors added
     */
    public void setEntriesAddedSuperviors(int entriesAdded) {
        // Supervisors are counted separately from entriesAdded. Setting one leaves the other
        // unchanged.
        this.entriesAddedSupervisors = entriesAdded;
    }

    /**
     * Set the entries deleted
     *
     * @param removedEntries the removed entries
     */
    public void setEntriesDeleted(int removedEntries) {
        this.entriesDeleted = removedEntries;
    }

    /**
     * Set the supervisors deleted
     *
     * @param removedUsers the removed supervisors
     */
    public void setEntriesDeletedSuperviors(int removedUsers) {
        this.entriesDeletedSupervisors = removedUsers;
    }

    /**
     * Set the entries updated
     *
     * @param entriesUpdated the entries updated
     */
    public void setEntriesUpdated(int entriesUpdated) {
        this.entriesUpdated = entriesUpdated;
    }

    /**
     * Set the error string
     *
     * @param error the error string
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Get the uid of the job.
     *
     * @return uid the import name
     */
    public String getUid() {
        return uid;
    }

    /**
     * Get the number of added entries
     *
     * @return the entries added
     */
    public int getEntriesAdded() {
        return entriesAdded;
    }

    /**
     * Get the number of added supervisors
     *
     * @return the supervisors added
     */
    public int getEntriesAddedSupervisors() {
        return entriesAddedSupervisors;
    }

    /**
     * Get the number of removed entries
     *
     * @return entriesDeleted the removed entries
     */
    public int getEntriesDeleted() {
        return entriesDeleted;
    }

    /**
     * Get the number of removed supervisors
     *
     * @return entriesDeletedSupervisors the removed supervisors
     */
    public int getEntriesDeletedSupervisors() {
        return entriesDeletedSupervisors;
    }

    /**
     * Get the number of updated entries
     *
     * @return the number of updated entries
     */
    public int getEntriesUpdated() {
        return entriesUpdated;
    }

    /**
     * Get the error string
     *
     * @return the error string
     */
    public String getError() {
        return error;
    }

    /**
     * Set the start time in milliseconds
     *
     * @param time the start time
     */
    public void setStartTime(long time) {
        startTime = time;
    }

    /**
     * Set the end time in milliseconds
     *
     * @param time the end time
     */
    public void setEndTime(long time) {
        // Duration is endTime minus startTime, in milliseconds. Example: a start of 1000 and an
        // end of 4500 give 3500 ms. The difference only means something once endTime is non-zero.
        endTime = time;
    }

    /**
     * Returns the end time. If endTime = 0 then the import job is still running.
     *
     * @return end time in milliseconds
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get the start time in milliseconds
     *
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the reactivated entries count
     *
     * @return the reactivated entries count
     */
    public int getEntriesReactivated() {
        return entriesReactivated;
    }

    /**
     * Set the reactivated entries count
     *
     * @param entriesReactivated the reactivated entries count.
     */
    public void setEntriesReactivated(int entriesReactivated) {
        this.entriesReactivated = entriesReactivated;
    }

    /**
     * Get the duplicates entries count
     *
     * @return the duplicated entries count
     */
    public int getEntriesDuplicates() {
        return entriesDuplicates;
    }

    /**
     * Set the duplicates entries count
     *
     * @param entriesDuplicates the duplicates entries count.
     */
    public void setEntriesDuplicates(int entriesDuplicates) {
        this.entriesDuplicates = entriesDuplicates;
    }

    /**
     * Get the total entries count
     *
     * @return the total entries count
     */
    public int getEntriesCount() {
        return entriesCount;
    }

    /**
     * Set the total entries count
     *
     * @param entriesCount the total entries count.
     */
    public void setEntriesCount(int entriesCount) {
        // entriesCount and entriesImported are separate counters. Neither is derived from the
        // added, updated or deleted counts.
        this.entriesCount = entriesCount;
    }

    /**
     * Get the imported entries count
     *
     * @return the imported entriesImported count
     */
    public int getEntriesImported() {
        return entriesImported;
    }

    /**
     * Set the imported entries count
     *
     * @param entriesImported the imported entries count
     */
    public void setEntriesImported(int entriesImported) {
        this.entriesImported = entriesImported;
    }

    /**
     * Set the entries error count
     *
     * @param entriesError the error entries count
     */
    public void setEntriesError(int entriesError) {
        this.entriesError = entriesError;
    }

    /**
     * Get the entries error count
     *
     * @return entriesError the error entries count
     */
    public int getEntriesError() {
        return entriesError;
    }

    /**
     * Set the entries missing license count
     *
     * @param entriesMissingLicense the missing license entries count
     */
    public void setEntriesMissingLicense(int entriesMissingLicense) {
        this.entriesMissingLicense = entriesMissingLicense;
    }

    /**
     * Get the entries missing license count
     *
     * @return entriesMissingLicense the missing license entries count
     */
    public int getEntriesMissingLicense() {
        return entriesMissingLicense;
    }

    /**
     * Increment the number of updated entries
     */
    public void incrementUpdatedCount() {
        // The increment methods and the setters write the same fields, so calling a setter after
        // increments overwrites the count built up so far.
        ++entriesUpdated;
    }

    /**
     * Increment the number of reactivated entries
     */
    public void incrementReactivatedCount() {
        ++entriesReactivated;
    }

    /**
     * Increment the number of added entries
     */
    public void incrementAddedCount() {
        ++entriesAdded;
    }

    /**
     * Increment the number of added supervisors
     */
    public void incrementAddedSuperviorsCount() {
        ++entriesAddedSupervisors;
    }

    /**
     * Increment the total entries count
     */
    public void incrementDataCount() {
        ++entriesCount;
    }

    /**
     * Increment the imported entries count
     */
    public void incrementImportedCount() {
        ++entriesImported;
    }

    /**
     * Increment the number of duplicate entries
     */
    public void incrementDuplicatesCount() {
        ++entriesDuplicates;
    }

    /**
     * Increments the number of deleted entries
     */
    public void incrementDeletedCount() {
        ++entriesDeleted;
    }

    /**
     * Increments the number of deleted supervisors
     */
    public void incrementDeletedSupervisorsCount() {
        ++entriesDeletedSupervisors;
    }

    /**
     * Increment the number of entries with errors
     */
    public void incrementErrorsCount() {
        ++entriesError;
    }

    /**
     * Increment the counter of entries missing license count
     */
    public void incrementMissingLicenseCount() {
        ++entriesMissingLicense;
    }

    /**
     * Decrement the counter of entries missing license count
     */
    public void decrementMissingLicenseCount() {
        --entriesMissingLicense;
    }

    /**
     * Returns true if the endTime var is equal to zero
     *
     * @return boolean
     */
    public boolean isRunning() {
        // A job whose end time was never set, or was set to 0, counts as running. This includes a
        // job that never started, with both times at 0, so 0 cannot serve as a real end time.
        return (getEndTime() == 0);
    }

}
