package seltato;

import java.io.DataInput;
import java.io.IOException;

/**
 * Data that can be read as {@link DataInput} from any position.
 */
public interface SeekableData extends DataInput
{
    /** Moves the read position to pos. */
    void seek(long pos) throws IOException;

    /** @return the read position */
    long getPosition() throws IOException;

    /** @return the length of the data */
    long getLength() throws IOException;
}
