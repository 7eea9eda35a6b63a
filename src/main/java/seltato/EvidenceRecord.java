package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * An evidence record (RFC 4998): archive time stamp chains that prove a data object existed at the time of the
 * first archive time stamp.
 *
 * <pre>
 * EvidenceRecord ::= SEQUENCE { version INTEGER, digestAlgorithms SEQUENCE OF AlgorithmIdentifier,
 *     cryptoInfos [0] OPTIONAL, encryptionInfo [1] OPTIONAL, archiveTimeStampSequence SEQUENCE OF
 *     ArchiveTimeStampChain }
 * ArchiveTimeStampChain ::= SEQUENCE OF ArchiveTimeStamp
 * ArchiveTimeStamp ::= SEQUENCE { digestAlgorithm [0] AlgorithmIdentifier OPTIONAL, attributes [1] OPTIONAL,
 *     reducedHashtree [2] SEQUENCE OF PartialHashtree OPTIONAL, timeStamp ContentInfo }
 * PartialHashtree ::= SEQUENCE OF OCTET STRING
 * </pre>
 */
public class EvidenceRecord
{
    private final DerSequence chains;

    /**
     * Reads an evidence record.
     *
     * @param in the DER encoded record
     * @throws IOException when the stream cannot be read
     * @throws ParseException when it holds no evidence record
     */
    public EvidenceRecord(InputStream in) throws IOException, ParseException
    {
        Asn1Object record = Asn1Reader.read(in);
        if (!(record instanceof DerSequence) || ((DerSequence) record).size() < 3)
            throw new ParseException("Evidence record is no SEQUENCE of at least 3 elements", 0);
        DerSequence seq = (DerSequence) record;
        Asn1Object last = seq.get(seq.size() - 1);
        if (!(last instanceof DerSequence) || ((DerSequence) last).size() == 0)
            throw new ParseException("Evidence record without archive time stamp chains", 0);
        chains = (DerSequence) last;
    }

    /**
     * Validates evidence records over a signature or, without one, over content.
     *
     * @param records the records
     * @param signature the signature the records protect, or null
     * @param signerIndex the signer of the signature (the records protect the signature as a whole)
     * @param signatureDigest the digest of the signature where it is not given, or null
     * @param content the content the records protect where there is no signature, or null
     * @param contentDigest the digest of the content where neither it nor a signature is given, or null
     * @param zip the content the records protect where none of the above is given, or null
     * @param chain validates the certificates of the time stamp authorities
     * @param mode 1 if every record must be valid; otherwise one valid record suffices
     * @param events receives the events of the time stamp checks
     * @return the result of each record, or null if the records are not sufficient
     * @throws IOException when the data of the zip cannot be read
     */
    public static EvidenceRecordResult[] validateAll(EvidenceRecord[] records, byte[] signature, int signerIndex,
        byte[] signatureDigest, byte[] content, byte[] contentDigest, DataDigest zip, ChainBuilder chain, int mode,
        Vector events) throws IOException
    {
        byte[] data = null != signature ? signature : null != content ? content : null == zip ? null : zip.getData();
        byte[] digest = null != signatureDigest ? signatureDigest : contentDigest;
        EvidenceRecordResult[] results = new EvidenceRecordResult[records.length];
        int valid = 0;
        for (int i = 0; i < records.length; i++)
        {
            results[i] = records[i].validate(data, digest, chain, events);
            if (results[i].isValid())
                valid++;
        }
        boolean sufficient = mode == 1 ? valid == records.length : valid > 0;
        return sufficient ? results : null;
    }

    /**
     * Validates the record: each archive time stamp's hash tree leads from its data to the time stamp's message
     * imprint, and each time stamp is valid at the time of the next one (the last one now). The data of the first
     * time stamp of the first chain is the data object; of a later one in a chain, the previous time stamp; of the
     * first one of a later chain, the hash of the data object's hash and the hash of the chains before.
     *
     * @param data the data object, or null where its digest is given
     * @param digest the digest of the data object by the first time stamp's algorithm, used without data
     * @param chain validates the certificates of the time stamp authorities
     * @param events receives the events of the time stamp checks
     * @return the result
     */
    private EvidenceRecordResult validate(byte[] data, byte[] digest, ChainBuilder chain, Vector events)
    {
        Date first = null;
        try
        {
            List<DerSequence> stamps = new ArrayList<>();
            List<TimeStampToken> tokens = new ArrayList<>();
            for (int c = 0; c < chains.size(); c++)
            {
                DerSequence atsChain = (DerSequence) chains.get(c);
                for (int a = 0; a < atsChain.size(); a++)
                {
                    DerSequence ats = (DerSequence) atsChain.get(a);
                    stamps.add(ats);
                    tokens.add(new TimeStampToken(new ByteArrayInputStream(
                        ats.get(ats.size() - 1).getEncoded())));
                }
            }
            first = tokens.get(0).getTime();
            int k = 0;
            for (int c = 0; c < chains.size(); c++)
            {
                int size = ((DerSequence) chains.get(c)).size();
                for (int a = 0; a < size; a++, k++)
                {
                    DerSequence ats = stamps.get(k);
                    TimeStampToken token = tokens.get(k);
                    AlgorithmIdentifier algorithm = token.getHashAlgorithm();
                    Asn1Tagged tree = null;
                    for (int j = 0; j < ats.size() - 1; j++)
                    {
                        Asn1Tagged tagged = (Asn1Tagged) ats.get(j);
                        if (tagged.getTagNo() == 0)
                            algorithm = new AlgorithmIdentifier((DerSequence) tagged.getObject(16));
                        else if (tagged.getTagNo() == 2)
                            tree = tagged;
                    }
                    byte[] h;
                    if (a > 0)
                        h = hash(algorithm, stamps.get(k - 1).get(stamps.get(k - 1).size() - 1).getEncoded());
                    else
                    {
                        h = null == data ? digest : hash(algorithm, data);
                        if (null == h)
                            return new EvidenceRecordResult(false, first, "Neither data nor digest to check");
                        if (c > 0)
                        {
                            DerSequence before = new DerSequence(true);
                            for (int p = 0; p < c; p++)
                                before.add(chains.get(p));
                            HashAlgorithm pair = algorithm.createDigest();
                            pair.update(h);
                            pair.update(hash(algorithm, before.getEncoded()));
                            h = pair.digest();
                        }
                    }
                    byte[] root = null == tree ? h : reduce(h, (DerSequence) tree.getObject(16), algorithm);
                    if (null == root)
                        return new EvidenceRecordResult(false, first, "The hash tree of archive time stamp " + k
                            + " does not contain the hash of its data");
                    Date next = k + 1 < tokens.size() ? tokens.get(k + 1).getTime() : new Date();
                    Vector<String> messages = new Vector<>();
                    if (!token.verify(null, root, next, chain, messages, null, null, events, 60L, false, false))
                        return new EvidenceRecordResult(false, first, "Archive time stamp " + k + " is not valid: "
                            + messages);
                }
            }
            return new EvidenceRecordResult(true, first, null);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return new EvidenceRecordResult(false, first, "Evidence record cannot be validated: " + e.getMessage());
        }
    }

    /**
     * @return the root of the reduced hash tree from the hash, or null if the first list lacks the hash; each
     *     list's hashes (with the hash from the list before, if the list lacks it) are sorted, concatenated and
     *     hashed
     */
    private static byte[] reduce(byte[] h, DerSequence tree, AlgorithmIdentifier algorithm)
        throws IOException, ParseException
    {
        for (int i = 0; i < tree.size(); i++)
        {
            DerSequence list = (DerSequence) tree.get(i);
            List<byte[]> values = new ArrayList<>();
            boolean found = false;
            for (int j = 0; j < list.size(); j++)
            {
                byte[] value = ((OctetString) list.get(j)).getOctets();
                found |= Arrays.equals(value, h);
                values.add(value);
            }
            if (!found)
            {
                if (i == 0)
                    return null;
                values.add(h);
            }
            // A first list of the hash alone holds no siblings: the hash is the node.
            if (values.size() == 1)
                continue;
            values.sort(Arrays::compareUnsigned);
            HashAlgorithm digest = algorithm.createDigest();
            for (byte[] value : values)
                digest.update(value);
            h = digest.digest();
        }
        return h;
    }

    private static byte[] hash(AlgorithmIdentifier algorithm, byte[] data) throws SigningException
    {
        HashAlgorithm digest = algorithm.createDigest();
        digest.update(data);
        return digest.digest();
    }
}
