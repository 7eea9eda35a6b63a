package seltato;

/**
 * The outcome of checking a signer's certificate: its key usage, the status of its chain, its qualification and
 * the certificates of the chain.
 */
public class ChainCheckResult
{
    private final boolean keyUsageValid;

    private final boolean nonRepudiationMissing;

    private final int chainStatus;

    private final boolean qualified;

    private final boolean algorithmCheckExempt;

    private final ChainCertificate[] chain;

    private final Integer qualificationLevel;

    /**
     * @param keyUsageValid whether the key usage allows signing
     * @param nonRepudiationMissing whether non-repudiation is required but not among the key usages
     * @param chainStatus the chain builder's result: 1 valid, 0 no issuer found, -1 invalid
     * @param qualified whether the chain is qualified by the trust list
     * @param algorithmCheckExempt whether the trust list level exempts the signature from the algorithm check
     * @param chain the certificates of the chain, the signer's first
     * @param qualificationLevel the trust list level of the chain, or null if it has none
     */
    public ChainCheckResult(boolean keyUsageValid, boolean nonRepudiationMissing, int chainStatus, boolean qualified,
        boolean algorithmCheckExempt, ChainCertificate[] chain, Integer qualificationLevel)
    {
        this.keyUsageValid = keyUsageValid;
        this.nonRepudiationMissing = nonRepudiationMissing;
        this.chainStatus = chainStatus;
        this.qualified = qualified;
        this.algorithmCheckExempt = algorithmCheckExempt;
        this.chain = chain;
        this.qualificationLevel = qualificationLevel;
    }

    /**
     * @return whether the key usage allows signing
     */
    public boolean isKeyUsageValid()
    {
        return keyUsageValid;
    }

    /**
     * @return whether non-repudiation is required but not among the key usages
     */
    public boolean isNonRepudiationMissing()
    {
        return nonRepudiationMissing;
    }

    /**
     * @return 1 if the chain is valid, 0 if no issuer was found, -1 if it is invalid
     */
    public int getChainStatus()
    {
        return chainStatus;
    }

    /**
     * @return whether the chain is qualified by the trust list
     */
    public boolean isQualified()
    {
        return qualified;
    }

    /**
     * @return whether the signature is exempt from the algorithm check
     */
    public boolean isAlgorithmCheckExempt()
    {
        return algorithmCheckExempt;
    }

    /**
     * @return the certificates of the chain, the signer's first
     */
    public ChainCertificate[] getChain()
    {
        return chain;
    }

    /**
     * @return the trust list level of the chain, or null
     */
    public Integer getQualificationLevel()
    {
        return qualificationLevel;
    }
}
