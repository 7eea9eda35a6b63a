/*
 * Pins down the project's ASN.1 reader and encoders: length forms, indefinite lengths, tagging,
 * OID arcs, SET ordering, re-encoding after changes, time values and digest lookup. Each test
 * reads hand-written hex through Asn1Reader or builds values directly, then compares exact
 * encodings or decoded values. Malformed input must throw ParseException.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import org.junit.jupiter.api.Test;

class DerRulesTest
{
    private static byte[] hex(String s)
    {
        return Hex.decode(s);
    }

    @Test
    void longLengthsEncodeInTheFewestOctetsAndReadBack() throws Exception
    {
        // 300 content octets need the long length form: 0x82 says two length octets follow, and
        // 0x012C is 300. The read value reports 304 with the four header octets and 300 without
        // them.
        byte[] octets = new byte[300];
        octets[299] = 7;
        byte[] enc = new OctetString(octets).getEncoded();
        assertEquals("0482012C", Hex.toHex(enc).substring(0, 8));
        OctetString read = (OctetString) Asn1Reader.read(enc);
        assertArrayEquals(octets, read.getOctets());
        assertEquals(304, read.getLength());
        assertEquals(300, read.getDerLength());
        // Two inputs are rejected: a length of 300 followed by only one content octet, and a
        // length field of five octets.
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("0482012C00")));
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("0485010000000000")));
    }

    @Test
    void indefiniteLengthsAndConstructedStringsKeepTheirBytes() throws Exception
    {
        // An indefinite-length sequence holds a definite octet string, which is five octets from
        // offset 2 and so ends at 7. It also holds an indefinite constructed octet string of two
        // one-octet parts. The reader joins the parts, yet re-encoding returns the original bytes.
        byte[] ber = hex("3080" + "0403414243" + "2480040144040145" + "0000" + "0000");
        DerSequence seq = (DerSequence) Asn1Reader.read(ber);
        assertEquals(2, seq.size());
        assertArrayEquals("ABC".getBytes(), ((OctetString) seq.get(0)).getOctets());
        assertArrayEquals("DE".getBytes(), ((OctetString) seq.get(1)).getOctets());
        assertEquals(7, seq.get(1).getStartPosition());
        assertArrayEquals(ber, seq.getEncoded());
        // A primitive with indefinite length is rejected, and so is an indefinite sequence with no
        // closing end-of-contents.
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("0480414200")));
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("308004014100")));
    }

    @Test
    void explicitImplicitAndHighTagNumbers() throws Exception
    {
        Asn1Tagged explicit = (Asn1Tagged) Asn1Reader.read(hex("A103020105"));
        assertEquals(1, explicit.getTagNo());
        assertEquals(BigInteger.valueOf(5), ((Asn1Integer) explicit.getObject()).getValue());
        // getObject with a tag number reads an implicitly tagged body as that universal type: 4
        // for OCTET STRING and 17 for SET. 9F1F uses the high-tag-number form for tag 31.
        Asn1Tagged implicit = (Asn1Tagged) Asn1Reader.read(hex("80024142"));
        assertArrayEquals("AB".getBytes(), ((OctetString) implicit.getObject(4)).getOctets());
        Asn1Tagged set = (Asn1Tagged) Asn1Reader.read(hex("A006020101020102"));
        assertEquals(2, ((DerSequence) set.getObject(17)).size());
        assertEquals(31, ((Asn1Tagged) Asn1Reader.read(hex("9F1F0100"))).getTagNo());
        // The third argument selects implicit tagging. false gives A1 around the whole INTEGER,
        // true gives 81 over its contents only, and an implicitly tagged sequence keeps the
        // constructed bit as A0.
        assertEquals("A103020105", Hex.toHex(new Asn1Tagged(new Asn1Integer(BigInteger.valueOf(5)), 1, false).getEncoded()));
        assertEquals("810105", Hex.toHex(new Asn1Tagged(new Asn1Integer(BigInteger.valueOf(5)), 1, true).getEncoded()));
        assertEquals("A003020101", Hex.toHex(new Asn1Tagged(seqOf(1), 0, true).getEncoded()));
    }

    private static DerSequence seqOf(int... values)
    {
        DerSequence seq = new DerSequence(true);
        for (int v : values)
            seq.add(new Asn1Integer(BigInteger.valueOf(v)));
        return seq;
    }

    @Test
    void objectIdentifiersEncodeArcsInBase128()
    {
        // The first two arcs join as 40*1+2 = 0x2A, and 840 splits into seven-bit groups 0x86
        // 0x48. For 2.999 the first value is 80+999 = 1079, written 0x88 0x37.
        assertEquals("2A864886F70D", Hex.toHex(ObjectIdentifier.oid("1.2.840.113549")));
        assertEquals("8837", Hex.toHex(ObjectIdentifier.oid("2.999")));
        assertEquals("2.999.3", new ObjectIdentifier(ObjectIdentifier.oid("2.999.3")).toString());
        assertEquals("0.4.0.127.0.7", new ObjectIdentifier(ObjectIdentifier.oid("0.4.0.127.0.7")).toString());
        ObjectIdentifier pss = new ObjectIdentifier(ObjectIdentifier.RSASSA_PSS);
        assertTrue(pss.matches(ObjectIdentifier.RSASSA_PSS));
        assertFalse(pss.matches(ObjectIdentifier.RSA_ENCRYPTION));
        assertEquals(pss, new ObjectIdentifier(ObjectIdentifier.oid("1.2.840.113549.1.1.10")));
        // The last octet has its high bit set, so the arc never ends.
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("060186")));
    }

    @Test
    void setsSortTheirEncodingsSequencesKeepTheirOrder() throws Exception
    {
        // DerSequence(false) is a SET. Its encoding sorts the elements so that 020101 comes first,
        // while get(0) still returns the first value added.
        DerSequence set = new DerSequence(false);
        set.add(new Asn1Integer(BigInteger.valueOf(2)));
        set.add(new Asn1Integer(BigInteger.valueOf(1)));
        assertEquals("3106020101020102", Hex.toHex(set.getEncoded()));
        assertEquals(BigInteger.valueOf(2), ((Asn1Integer) set.get(0)).getValue());
        assertEquals("3006020102020101", Hex.toHex(seqOf(2, 1).getEncoded()));
    }

    @Test
    void changesReencodeButUnchangedValuesKeepTheirOriginalBytes() throws Exception
    {
        // The outer length uses the non-minimal form 81 08 and is copied back unchanged. Once a
        // child changes, the sequence is rewritten with minimal length 07. Adding to inner after
        // setObject still shows up, so the encoding reflects the live children.
        byte[] ber = hex("308108" + "A08103020102" + "0500");
        DerSequence seq = (DerSequence) Asn1Reader.read(ber);
        assertArrayEquals(ber, seq.getEncoded());
        Asn1Tagged tagged = (Asn1Tagged) seq.get(0);
        DerSequence inner = seqOf(3);
        tagged.setObject(inner);
        assertEquals("3007A0030201030500", Hex.toHex(seq.getEncoded()));
        inner.add(new Asn1Integer(BigInteger.ONE));
        assertEquals("300AA0060201030201010500", Hex.toHex(seq.getEncoded()));
        seq.replace(new Asn1Null(), 0);
        assertEquals("300405000500", Hex.toHex(seq.getEncoded()));
    }

    @Test
    void timesReadBothFormsAndTheCenturyWindow() throws Exception
    {
        // UTCTime has a two-digit year. These two values fall on either side of the century
        // window, one after the epoch and one before it with negative millis. GeneralizedTime
        // keeps the fraction .250 as 250 ms, and both forms round-trip whole seconds.
        assertEquals(2524607999000L, ((Asn1Time) Asn1Reader.read(hex("170D3439313233313233353935395A"))).getDate().getTime());
        assertEquals(-631152000000L, ((Asn1Time) Asn1Reader.read(hex("170D3530303130313030303030305A"))).getDate().getTime());
        Asn1Time fraction = (Asn1Time) Asn1Reader.read(hex("181332303236313231383130343530302E3235305A"));
        assertEquals(1797590700250L, fraction.getDate().getTime());
        Date now = new Date(1797590700000L);
        assertEquals(now, ((Asn1Time) Asn1Reader.read(new Asn1Time(now, false).getEncoded())).getDate());
        assertEquals(now, ((Asn1Time) Asn1Reader.read(new Asn1Time(now, true).getEncoded())).getDate());
        // A UTCTime too short to hold a full time is rejected.
        assertThrows(ParseException.class, () -> Asn1Reader.read(hex("17053439313233")));
    }

    @Test
    void digestsByOidAndNameAndTheirAlgorithmIdentifiers() throws Exception
    {
        // Lookup by name and through an AlgorithmIdentifier both give SHA-256, and the digest of
        // abc is compared against a fixed expected value.
        HashAlgorithm sha256 = DigestFactory.getInstance("sha256");
        sha256.update("abc".getBytes());
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Hex.toHex(sha256.digest()));
        DerSequence algSeq = (DerSequence) Asn1Reader.read(hex("300D06096086480165030402010500"));
        AlgorithmIdentifier alg = new AlgorithmIdentifier(algSeq);
        assertEquals("SHA-256", alg.getName());
        assertEquals(32, alg.createDigest().getDigestLength());
        // 1.3.14.3.2.26 maps to Digester, while a non-digest OID and the name RIPEMD160 throw
        // SigningException.
        assertTrue(DigestFactory.create(new ObjectIdentifier(ObjectIdentifier.oid("1.3.14.3.2.26"))) instanceof Digester);
        assertThrows(SigningException.class, () -> DigestFactory.create(new ObjectIdentifier(ObjectIdentifier.DATA)));
        assertThrows(SigningException.class, () -> DigestFactory.getInstance("RIPEMD160"));
        // An empty parameter sequence gives the default hash 1.3.14.3.2.26. A hash wrapped in
        // explicit [0] is read out, and naming a different expected hash throws.
        DigestInfo pssDefault = new DigestInfo(new DerSequence(true), null);
        assertEquals("1.3.14.3.2.26", pssDefault.getAlgorithmOid().toString());
        DerSequence pss = (DerSequence) Asn1Reader.read(hex("3011A00F300D06096086480165030402010500"));
        assertEquals(alg.getAlgorithm(), new DigestInfo(pss, null).getAlgorithm());
        assertThrows(ParseException.class, () -> new DigestInfo(pss, new ObjectIdentifier(ObjectIdentifier.oid("1.3.14.3.2.26"))));
    }
}
