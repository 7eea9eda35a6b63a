import java.nio.file.Files;
import java.nio.file.Path;
import seltato.AttributeCertificate;
import seltato.AttributeCertificateSource;
import seltato.HttpConfig;
import seltato.SecSignerSignUnit;
import seltato.SecSignerUnit;
import seltato.SignatureValidator;
import seltato.SignedContent;
import seltato.SignedDataWrapper;
import seltato.SignerConfig;
import seltato.UttInvestigationReq;
import seltato.ValidationResult;
import seltato.X509Cert;

/**
 * Signs a file with the key of a PKCS#12 file, writes the CMS signature beside it (.p7s), and validates that
 * signature against the CA certificate given.
 * Arguments: the PKCS#12 file, its password, the CA certificate file (PEM or DER), the file to sign.
 */
public class SignAndValidate
{
    public static void main(String[] args) throws Exception
    {
        byte[] caCerts = Files.readAllBytes(Path.of(args[2]));
        byte[] content = Files.readAllBytes(Path.of(args[3]));

        // No attribute certificates, and no OCSP connection settings.
        AttributeCertificateSource source = new AttributeCertificateSource()
        {
            public AttributeCertificate[] parseAttributeCertificates(X509Cert cert)
            {
                return null;
            }

            public HttpConfig getSettings()
            {
                return null;
            }

            public int getConnectTimeout()
            {
                return 0;
            }

            public int getReadTimeout()
            {
                return 0;
            }
        };
        // The factory serves the CA certificate as the trusted "cacerts" resource.
        SecSignerUnit factory = new SecSignerUnit(null, name -> "cacerts".equals(name) ? caCerts : null, source);
        factory.activate();
        SecSignerSignUnit unit = new SecSignerSignUnit(new SignerConfig(args[0], args[1].toCharArray()), "signer",
            0, "example", null, false, 0, 0, false, false, source, false, false, false, false, null, null, factory,
            null, null, null, null, null)
        {
        };

        byte[] cms = unit.sign(new UttInvestigationReq(new SignedContent(content, null), null), null, null)
            .getEncoded();
        Files.write(Path.of(args[3] + ".p7s"), cms);

        ValidationResult result = SignatureValidator.validate(unit, cms, null, "example", content, null,
            args[3], null, null, null, 0, null, false, false, 0, null, null, false, null, false, false, false, null,
            null);
        System.out.println("status: " + result.getStatus());
        System.out.println("signer: " + new SignedDataWrapper(cms).getSubjectName(0));
        System.out.println("events: " + result.getEvents());
        System.out.println("messages: " + result.getMessages());
    }
}
