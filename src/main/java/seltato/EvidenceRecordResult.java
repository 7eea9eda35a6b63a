package seltato;

import java.util.Date;

/**
 * The result of validating one evidence record.
 */
public class EvidenceRecordResult
{
    private final boolean valid;

    private final Date archiveTimestampDate;

    private final String errorMessage;

    /**
     * @param valid whether the record proves the data's existence
     * @param archiveTimestampDate the time of the record's first archive time stamp, or null
     * @param errorMessage why the record is not valid, or null
     */
    public EvidenceRecordResult(boolean valid, Date archiveTimestampDate, String errorMessage)
    {
        this.valid = valid;
        this.archiveTimestampDate = archiveTimestampDate;
        this.errorMessage = errorMessage;
    }

    /**
     * @return whether the record proves the data's existence
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * @return the time of the first archive time stamp: the data existed since then
     */
    public Date getArchiveTimestampDate()
    {
        return archiveTimestampDate;
    }

    /**
     * @return why the record is not valid, or null
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }
}
