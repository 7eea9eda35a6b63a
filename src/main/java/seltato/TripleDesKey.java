package seltato;

/**
 * A Triple DES (DES-EDE3) key of 24 bytes.
 */
public class TripleDesKey extends CipherAlgorithm
{
    /**
     * A key whose octets are set later by setEncryptKey or setDecryptKey.
     */
    public TripleDesKey()
    {
        super("DESede", 8);
    }
}
