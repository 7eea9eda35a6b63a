package seltato;

/**
 * A signing request: the content and the policy it is signed under.
 */
public class UttInvestigationReq
{
    private final SignedContent content;

    private final String policy;

    /**
     * @param content the content and the optional signer certificate
     * @param policy the policy, or null
     */
    public UttInvestigationReq(SignedContent content, String policy)
    {
        this.content = content;
        this.policy = policy;
    }

    /**
     * @return the content and the optional signer certificate
     */
    public SignedContent getContent()
    {
        return content;
    }

    /**
     * @return the policy, or null
     */
    public String getPolicy()
    {
        return policy;
    }
}
