package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

/**
 * A time stamp token embedded in a signature (RFC 3161): a ContentInfo with SignedData whose content is
 * TSTInfo ::= SEQUENCE { version, policy, messageImprint SEQUENCE { hashAlgorithm, hashedMessage OCTET STRING },
 * serialNumber, genTime GeneralizedTime, ... }.
 */
public class EmbeddedTimeStamp extends Asn1Object
{
    private static final byte[] TST_INFO = ObjectIdentifier.oid("1.2.840.113549.1.9.16.1.4");

    private final ContentInfo contentInfo;

    private final SignedData signedData;

    private final ObjectIdentifier policy;

    private final AlgorithmIdentifier hashAlgorithm;

    private final byte[] hashedMessage;

    private final BigInteger serialNumber;

    private final Date genTime;

    /**
     * Reads a token.
     *
     * @param token the token's ContentInfo
     * @throws IOException when the message imprint cannot be read
     * @throws ParseException when the token is no time stamp token
     */
    public EmbeddedTimeStamp(DerSequence token) throws IOException, ParseException
    {
        contentInfo = new ContentInfo(token);
        if (!(contentInfo.getParsedContent() instanceof SignedData))
            throw new ParseException("Time stamp token without SignedData", (int) token.getStartPosition());
        signedData = (SignedData) contentInfo.getParsedContent();
        ContentInfo tst = signedData.getContentInfo();
        if (!tst.getContentType().matches(TST_INFO) || tst.getContentBytes() == null)
            throw new ParseException("Time stamp token without TSTInfo", (int) token.getStartPosition());
        DerSequence info = (DerSequence) Asn1Reader.read(tst.getContentBytes());
        policy = (ObjectIdentifier) info.get(1);
        DerSequence imprint = (DerSequence) info.get(2);
        hashAlgorithm = new AlgorithmIdentifier((DerSequence) imprint.get(0));
        hashedMessage = ((OctetString) imprint.get(1)).getOctets();
        serialNumber = ((Asn1Integer) info.get(3)).getValue();
        genTime = ((Asn1Time) info.get(4)).getDate();
        encoding = token.derEncoding();
        headerLength = token.headerLength;
        startPosition = token.getStartPosition();
    }

    /**
     * @return the time of the time stamp
     */
    public Date getTime()
    {
        return genTime;
    }

    /**
     * @return the hash algorithm of the message imprint
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * @return the hash of the time-stamped data, as the message imprint holds it
     */
    public byte[] getHashedMessage()
    {
        return hashedMessage.clone();
    }

    /**
     * @return the token's SignedData, whose signer is the time stamp authority
     */
    public SignedData getSignedData()
    {
        return signedData;
    }

    /**
     * @return whether the message imprint is the hash of the data
     * @throws SigningException when the imprint's hash algorithm is not known
     */
    public boolean matches(byte[] data) throws SigningException
    {
        HashAlgorithm h = hashAlgorithm.createDigest();
        h.update(data);
        return Arrays.equals(h.digest(), hashedMessage);
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        String in = indent + "    ";
        return (indentFirst ? indent : "") + "{\n" + in + "time stamp = " + genTime + '\n' + in + "policy = "
            + policy.format("", false) + '\n' + in + "serial number = " + serialNumber + '\n' + in
            + "message imprint = " + hashAlgorithm.getName() + " " + Hex.toHex(hashedMessage) + '\n' + in
            + "signed data =\n" + signedData.toStringIndented(in, true) + '\n' + indent + "}";
    }
}
