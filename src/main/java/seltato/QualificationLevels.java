package seltato;

/**
 * The qualification levels of a trust list: 0 qualified with a secure signature creation device, 1 qualified,
 * 2 accredited, 3 advanced, 4 supervised, 5 trusted, 6 known, 7 without qualification, 8 test (the texts are the
 * messages 10100000 + level).
 */
public final class QualificationLevels
{
    private QualificationLevels()
    {
    }

    /**
     * @return whether certificates of the level are qualified (levels 0 and 1)
     */
    public static boolean isQualified(int level)
    {
        return level >= 0 && level <= 1;
    }

    /**
     * @return whether the algorithms of signatures under the level are exempt from the validity check: all levels
     *     below qualified and accredited (3 and above)
     */
    public static boolean isAlgorithmCheckExempt(int level)
    {
        return level > 2;
    }
}
