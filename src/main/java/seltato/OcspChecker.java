/*
 * Checks a certificate's revocation status online. checkCertificate finds the responder data
 * cached for the issuer; fetchAndVerify picks a URL, builds and sends the request, parses the
 * reply and passes it to verifyResponse. verifyResponse matches the reply to the certificate,
 * leaves the age test to checkResponseAge and the signer's chain to verifySigner. All instances
 * share two pieces of static state: the time of the last request to two particular responder
 * hosts, which keeps requests there at least minResponseInterval apart, and a synchronized map of
 * URLs whose connection recently failed. Results are reported by throwing CryptoException with a
 * numeric code and by writing status, messages and events into the caller's OcspResponse.
 */
package seltato;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

public class OcspChecker
{
    
    /***********************************************************************************************
    *  Locals
    ***********************************************************************************************/
    
    /** OCSP responder data, keyed by certificate issuer. */
    private Hashtable<CertSelector, OcspResponderInfo> cache = null;
    
    /** The provided OCSP settings. May be null! */
    private OcspSettings settings = null;
    
    /**
     * Source of the raw bytes for request nonces; a SecureRandom is created once per checker in
     * the constructor.
     */
    private Random random;
    
    /**
     * Proxy and connection settings, passed only to the POST connection; a GET request gets just
     * the URL, the overall timeout and the request bytes.
     */
    private HttpConfig connectionConfig = null;
    
    /**
     * Connect and read timeouts, also used only for POST. The overall timeout for both methods
     * comes from the settings instead.
     */
    private int
        connectTimeout,
        readTimeout;

	//To keep track of the last time an OCSP request to the BNetzA was sent
	private static long lastBnetzaRequestTime = System.currentTimeMillis();
	
	/**
	 * Static monitor object shared by every checker, so that reading and updating
	 * lastBnetzaRequestTime is serialized across threads and instances.
	 */
	private static  Boolean lock = new Boolean(false);
	
	
	//The minumum difference in milliseconds between two OCSP requests to the BNetzA
	private long minResponseInterval = 0;
	
	//The minimum time after which a new OCSP request will be sent to an OCSP URL. Happens if the connection 
	//to the URL has just failed.
	private long minRetryInterval = 0;
	
	//Holds OCSP URLs and a long signifying the time when the connect to that server failed.
	//This is used to avoid sending multiple requests to a server whose connection has just failed.
	private static Map<String, Long> failedConnectTimes = Collections.synchronizedMap(new TreeMap<String, Long>());
	
    /***********************************************************************************************
    *  Constructor, default
    *
    *  @param  cache OCSP responder data, keyed by certificate issuer.
    *  @param  connectionConfig HTTP connection configuration.
    *  @param  connectTimeout Connect timeout.
    *  @param  readTimeout Read timeout.
    *  @param  settings OCSP settings, may be null.
    **********************************************************************************************/
    public OcspChecker(Hashtable<CertSelector, OcspResponderInfo> cache, HttpConfig connectionConfig, 
    		int connectTimeout, int readTimeout, OcspSettings settings)
    {
        // The cache is kept by reference, not copied, so entries the caller adds later are seen by
        // later checks.
        this.settings = settings;
        this.cache = cache;
        random = new SecureRandom();
        this.connectionConfig = connectionConfig;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout; 
        // Without settings both intervals stay 0, so no request is ever delayed and a failed URL
        // may be retried at once.
        if (null != settings)
        {
        	this.minResponseInterval = settings.getMinResponseInterval();
        	Logger.info("Configured minimum time difference between two OCSP responses to the BNetzA is " + this.minResponseInterval + " milli seconds.");
        	
        	this.minRetryInterval = settings.getMinRetryInterval();
        	Logger.info("Configured minimum time after which a new OCSP request will be sent to an OCSP URL to which the connection has just failed is " + this.minRetryInterval + " milli seconds.");
        }
    }
    
    /***********************************************************************************************
    *  Checks the X509 Certificate online.
    *  
    *  @param  certificate BaseCertificate containing eventual OCSP extension.
    *  @param  result OcspResponse which will hold either revocation date or eventual error message. 
    *  
    *  @exception CryptoException when processing demanded certificate is revoked or verification of 
    *             OCSP file fails. 
    **********************************************************************************************/
    public void checkCertificate(BaseCertificate certificate, X509Cert issuer, 
    		boolean useNonce, OcspResponse result, 
    		String defaultUrl, boolean useDefaultUrl, ChainBuilder chainBuilder) throws CryptoException
    {
        Logger.debug("OCSP: Checking X.509 certificate");
        // A null certificate is rejected before the cache is read, because the cache key is built
        // from its issuer.
        if (certificate == null)
            throw new CryptoException(MessageCatalog.get(61000008));
        
        // A missing cache counts as a setup error and throws below. A cache that has no entry for
        // this issuer is allowed: fetchAndVerify then gets a null responder info and relies on the
        // certificate's own URL or the default.
        if (null != cache)
        {
            // The lookup key holds only the issuer name, with null for the second part, so
            // responder data is shared by every certificate of that issuer.
            CertSelector id = new CertSelector(certificate.getIssuer(), null); 
            fetchAndVerify(certificate, issuer, useNonce, result, defaultUrl, useDefaultUrl, 
            		cache.get(id), chainBuilder);
            return;
        }
            
        // Reached only when the checker was built with a null cache.
        throw new CryptoException(MessageCatalog.get(61000009));
    }
    
    /***********************************************************************************************
    *  Determines the OCSP URL from the certificate's extension, falling back to the URL of the
    *  known responder.
    *  
    *  @param  info Known OCSP responder data, may be null.
    *  @param  certificate Certificate to check.
    *  
    *  @return The trimmed OCSP URL, or null if none was found.
    **********************************************************************************************/
    private final String findOcspUrl(OcspResponderInfo info, BaseCertificate certificate)
    {
        // The URL in the certificate's authority information access extension wins over the cached
        // responder URL.
        String url = null;
        
        Extension[] extensions = certificate.getExtensions(
            new ObjectIdentifier(ObjectIdentifier.AUTHORITY_INFO_ACCESS));
        
        if (extensions != null)
        {
            // When several such extensions exist, only the first is used and the rest just cause a
            // warning.
            if (extensions.length > 1)
                Logger.warn("Several OCSP URLs in the certificate to check.");

            // Assumes the extension object returned for that identifier is a UriExtension; any
            // other type makes this cast throw ClassCastException.
            UriExtension uriExtension = (UriExtension)extensions[0];
            url = uriExtension.getUri();
            
        }
        
        // Trimming and then mapping an empty string to null makes a blank URL such as "   " count
        // as missing, so the responder fallback below takes over.
        url = (url == null)? (null) : (url.trim());
        url = (url ==null) ? (null) : (url.isEmpty()) ? (null) : (url);
        
        // The responder URL is used only when the certificate gives no usable URL, not as an extra
        // candidate.
        if (url == null)
        {
            Logger.warn("No OCSP URL found in the certificate to check.");
            if (info != null)
                url = info.getUrl();
        }
        
        // The fallback URL is cleaned the same way, so the caller never gets a blank string, only
        // a URL or null.
        url = (url == null) ? (null) : (url.trim());
        url = (url ==null) ? (null) : (url.isEmpty()) ? (null) : (url);
        
        return url; 
    }
    
    private final HttpConnection createRequest(String url, byte[] request, boolean useGet) throws 
        CryptoException, IOException, MalformedURLException
    {
    	// Without settings the overall timeout passed on is 0.
    	int timeout = (null != settings) ? settings.getTimeout() : 0;
        // GET gets the encoded request and the overall timeout only. POST also gets the proxy
        // configuration and the separate connect and read timeouts.
        return ((useGet) ? (new HttpGetConnection(url, timeout, request)) :
            (new HttpPostConnection(url, connectionConfig, connectTimeout, readTimeout, timeout, request)));
    }
    
    /***********************************************************************************************
    *  Sends an OCSP request for the certificate and verifies the response.
    *  
    *  @param  certificate Certificate to check.
    *  @param  issuer Issuer certificate of the checked certificate.
    *  @param  useNonce True, if a nonce shall be sent with the request.
    *  @param  result OcspResponse which will hold either revocation date or eventual error message.
    *  @param  defaultUrl Default OCSP responder URL to be used if no URL can be found.
    *  @param  useDefaultUrl True, if the specified default OCSP URL shall always be used. 
    *  @param  info Known OCSP responder data for the issuer, may be null.
    *  @param  chainBuilder Validator for the chain of the OCSP signer.
    *  
    *  @exception CryptoException when processing demanded certificate is revoked or verification of
    *             OCSP file fails. 
    **********************************************************************************************/
    private final void fetchAndVerify(BaseCertificate certificate, X509Cert issuer, 
    		boolean useNonce, OcspResponse result, String defaultUrl, boolean useDefaultUrl, 
    		OcspResponderInfo info, ChainBuilder chainBuilder) throws CryptoException
    {
        String  url = null; 
        HttpConnection client = null;
        
        // With useDefaultUrl the certificate and the cache are ignored entirely, and a null
        // default is a hard error instead of a fallback.
        if (useDefaultUrl)
        {
            url = defaultUrl; 
            if (null == url)
                throw new CryptoException(316, "Online certificate revocation check not possible."+
                		" The specified default OCSP URL that shall always be used is null.");
        }
        else
        {
            // Otherwise the order is certificate extension, then cached responder URL, then
            // defaultUrl.
            url = findOcspUrl(info, certificate);
            url = (url == null) ? (defaultUrl) : (url);
        }
        
        // Thrown when all three sources gave nothing.
        if (null == url)
            throw new CryptoException(316, MessageCatalog.get(61000016));
        
        byte[] nonceBytes = null;
        
        ParsedOcspResponse ocspResponse = null;
        
        try
        {
            OcspRequestBuilder request = new OcspRequestBuilder(issuer, certificate);
            // The nonce is kept in nonceBytes so verifyResponse can compare it with the value
            // echoed in the response; when it is null, the nonce check is skipped there.
            if (useNonce)
            {
                // Twenty random bytes are hashed, and the digest, not the raw bytes, becomes the
                // nonce sent and later compared.
                nonceBytes = new byte[20];
                this.random.nextBytes(nonceBytes);
                Digester digester = new Digester();
                digester.update(nonceBytes);
                nonceBytes = digester.digest();
                request.setNonce(new OctetString(nonceBytes));
            }
            
            // The request is encoded once and used unchanged for whichever HTTP method is chosen.
            byte[] encodedRequest = request.build();
            
            HttpResponse response = null;
            
            Logger.info("OCSP: Certificate SN=" + certificate.getSerialNumber() + ", issuer=" 
                    + certificate.getIssuer().asString() + " will be checked at " + url);
			
			// A plain substring test on the whole URL, so any URL that contains one of the two
			// host names anywhere, for example in a path, is also throttled.
			boolean isBnetzaUrl = 
				((url.indexOf("ocsp.nrca-ds.de") >= 0) || (url.indexOf("ocsp.signtrust.de") >= 0));
			
			if (isBnetzaUrl)
			{
				// The sleep happens while holding the lock, so concurrent requests to these hosts
				// are queued and each waits its turn rather than all waking together.
				synchronized(OcspChecker.lock)
				{
					// Example: minResponseInterval 1000 ms and the last request 400 ms ago give
					// timeDiff 600, so the thread sleeps 600 ms. With the last request 1500 ms
					// ago, timeDiff is -500 and there is no wait.
					long timeSinceLastRequest = (System.currentTimeMillis() - lastBnetzaRequestTime);
					long timeDiff = minResponseInterval - timeSinceLastRequest;
					
					if (0 < timeDiff)
					{
						Logger.debug("Will wait " + timeDiff + " milliseconds before sending the next OCSP request " +
								"to the BNetzA.");
						try
						{
							// An interruption only cuts the wait short; the request is still sent
							// afterwards.
							Thread.sleep(timeDiff);
						}
						catch (InterruptedException ex)
						{
							Logger.warn("Interrupted while waiting for a good moment to send " +
									"the next OCSP request to the BNetzA: " + ex.getMessage());
						}										
					}	
					// Stamped after any wait and before the request is sent, so the spacing is
					// measured between the starts of requests, not between responses.
					lastBnetzaRequestTime = System.currentTimeMillis();						
				}
			}	
            
            //Check that the OCSP URL begins with http
            if (!url.toLowerCase().startsWith("http"))
            	throw new CryptoException(316, "Invalid OCSP-URL defined: " + url);
            
            // HTTP GET if configured
            boolean useGet = (null != settings) ? settings.isUseHttpGet() : false;
            
            //Do not try to send the request to an OCSP URL for which the last request failed
            //just a short time ago
            Long lastTime = failedConnectTimes.get(url);
            
            // A URL that failed less than minRetryInterval ago is refused without a connection
            // attempt. Once that interval has passed, the entry is removed and a new attempt is
            // made.
            if (null != lastTime)
            {
            	long currentTime = System.currentTimeMillis();
            	long timeDiff = currentTime - lastTime;
            	// Example: minRetryInterval 60000 ms and a failure 20000 ms ago throw here.
            	// ConnectException is an IOException, so the caller sees the connection-error
            	// CryptoException with code 313.
            	if (timeDiff < this.minRetryInterval)
            		throw new ConnectException("Will not try to connect " +
    					"to the OCSP URL " +
    					url +
    					" since the last connect error to it was only " +
    					timeDiff +
    					" ms ago.");
            	else	
            		failedConnectTimes.remove(url);
            }
            
			// Only a ConnectException from creating or connecting records the URL as failed;
			// timeouts and other I/O errors do not block later retries.
			try
			{
				// The connection object is assigned before connect, so the finally block also
				// closes a connection whose connect failed.
				client = createRequest(url, encodedRequest, useGet);
				client.connect();
			}
			catch (ConnectException ex)
			{

				// The exception is logged and rethrown unchanged, so the outer IOException handler
				// turns it into a CryptoException.
				Logger.warn("Connections to the OCSP responder at " +
							url +
							" are not possible." +
							" Will not try this URL again for " +
							this.minRetryInterval +
							" milliseconds in order to avoid repeated timeouts: " +
							ex.getMessage());
				Logger.log(ex);

				//Save the URL and the time of the connection failure
            	failedConnectTimes.put(url, System.currentTimeMillis());
            	
            	//Rethrow the exception
				throw ex;
			}
            
            byte[] responseBody;
			try
			{
				// Any error while sending or reading the body becomes code 313 here, so the outer
				// timeout and parse handlers do not see these errors.
				response = client.send(false);
				responseBody = response.getBody();
			}
            catch(Exception e)
            {
            	Logger.log(e);
                throw new CryptoException(313, "OCSP HTTP Request for " + url + " failed: " 
                    + e.getMessage());
            }
            
            // Parsing may throw ParseException, which is mapped to code 314 below.
            ocspResponse = new ParsedOcspResponse(responseBody);
            
            // The raw response is stored in the result before any check has run, so the caller
            // keeps it even when a later verification fails.
            if (result != null)
                result.setResponse(ocspResponse.getEncoded());
        }
        catch(MalformedURLException ex)
        {
        	Logger.log(ex);
            // The timeout catch must come before the IOException catch: InterruptedIOException is
            // an IOException, and the order decides which message the caller gets.
            throw new CryptoException(313, "OCSP Request not possible, because server URL " 
                    + url + " not ok.");
        }
        catch (InterruptedIOException ex)
        {
        	Logger.log(ex);
            throw new CryptoException(313, "OCSP Request not possible, because read from server timed out for "
               + url + ".");
        }
        catch(IOException ex) 
        { 
        	Logger.log(ex);
            throw new CryptoException(313, "OCSP Request not possible due to Connection error for " + url + ".");
        }
        catch(ParseException ex)
        {
        	Logger.log(ex);
            throw new CryptoException(314, "OCSP Response from " + url + " cannot be parsed.");
        }
        finally
        {
        	// Closing errors are only logged, so they never hide the exception that is already
        	// being thrown.
        	if (null != client)
        		try 
        		{
        			client.close();
        		} 
        		catch (Exception ex)
        		{
        			Logger.warn("HTTP client for an OCSP request could not be closed: " + ex.getMessage());
        		}
        }
        
        // Runs only after a successful fetch, because every failure path above throws. The age
        // check is always turned on for fetched responses.
        verifyResponse(certificate, issuer, ocspResponse, result, chainBuilder, nonceBytes, true);
    }
    
    /***********************************************************************************************
    *  Verifies an OCSP response for the certificate.
    *  
    *  @param  certificate Certificate to check.
    *  @param  issuer Issuer certificate of the checked certificate.
    *  @param  response OCSP response to be verified.
    *  @param  result OcspResponse which will hold either revocation date or eventual error message.
    *  @param  chainBuilder Validator for the chain of the OCSP signer.
    *  @param  nonceBytes Nonce sent with the request, or null.
    *  @param  ageCheck True, if the age of the response shall be checked.
    **********************************************************************************************/
    public void verifyResponse(BaseCertificate certificate, X509Cert issuer, ParsedOcspResponse response, 
    		OcspResponse result, ChainBuilder chainBuilder, byte[] nonceBytes, boolean ageCheck) throws CryptoException
    {
        // Messages and events are collected in fresh vectors unless a result is given, in which
        // case its own lists are filled directly.
        Vector<String> msgs = new Vector<String>();
        Vector<CheckEvent> events = new Vector<CheckEvent>();
        Date checkDate = new Date(); 
        
        // The check time defaults to now; a check date set on the result lets the caller check
        // revocation and freshness as of an earlier or later moment.
        if (result != null)
        {
            result.addMessages(msgs);
            if (result.getCheckDate() != null)
                checkDate = result.getCheckDate();
            events = result.getEvents();
        }
        
        // interpret the result from the OCSP response
        result.setStatus(308);
        // Only a successful response status goes on; any other status text is recorded and thrown
        // with code 318.
        int responseStatus = response.getResponseStatus();

        if (responseStatus != ParsedOcspResponse.STATUS_SUCCESSFUL)
        {
            String errorText = response.getStatusString() + ".\n";
            msgs.add(errorText);
            throw new CryptoException(318, errorText);
        }

        // Exactly one single-response entry is accepted, because the request asked about one
        // certificate.
        CertStatus[] certStatuses = response.getCertStatuses(); 
        
        if(null == certStatuses)
        {
            Logger.error(response.toString());
            throw new CryptoException("No cert status in OCSP response.");
        }
        
        if(1 != certStatuses.length)
            throw new CryptoException("crtSt!=1");
            
        CertStatus ocspResult = certStatuses[0];
        CertId id = ocspResult.getCertId();
        
        // The serial number is compared first. Issuer name and key hashes are checked below, since
        // serial numbers are unique only per issuer.
        if(!id.getSerialNumber().equals(certificate.getSerialNumber()))
        {
            String errorText = "Received OCSP response for the wrong customer certificate.\n";
            msgs.add("OCSP: " + errorText);
            if(null != events)
                events.add(new CheckEvent(6034));
            result.setStatus(309);
            throw new CryptoException(309, errorText);
        }        

        // The hash algorithm is taken from the response's CertID, so a responder using SHA-1 or
        // another supported digest is accepted alike.
        HashAlgorithm digest = null;
        
        try
        {
            // The specification says, that the AlgorithmIdentifier should contain SHA1-Oid.
            // but we interprete it more general
            digest = DigestFactory.create(id.getHashAlgorithm().getAlgorithm());
        }
        catch (SigningException ex)
        {
            String errorText = "OCSP: Received OCSP response with hashAlg " + 
                id.getHashAlgorithm().getAlgorithm() + ".\n";
            msgs.add(errorText);
            if(null != events)
                events.add(new CheckEvent(6034));
            result.setStatus(309);
            throw new CryptoException(309, errorText);
        }
        
        // The issuer name hash is checked only for X509Cert; for other certificate types both hash
        // checks are skipped.
        if(certificate instanceof X509Cert) 
        {
            // check name in certificate
            //step 1/2
            try
            {
                // Hashes the encoded issuer name of the checked certificate; it must equal
                // issuerNameHash in the CertID.
                digest.update(certificate.getIssuer().getEncoded());
            }
            catch(Exception e)
            {
                String errorText = "OCSP: Cannot check tbsCert name in response: " + e + "\n";
                msgs.add(errorText);
                if(null != events)
                    events.add(new CheckEvent(6034));
                result.setStatus(309);
                throw new CryptoException(309, errorText);
            }

            //step 2/2
            if(!ByteUtil.areEqual(digest.digest(), id.getIssuerNameHash()))
            {
                String errorText = "OCSP : Received OCSP response for the wrong certificate (name).\n";
                msgs.add(errorText);
                if(null != events)
                    events.add(new CheckEvent(6034));
                result.setStatus(309);
                throw new CryptoException(309, errorText);
            }
        }
        
        // The key hash is computed over the issuer certificate's public key bytes. The same digest
        // object is reused after reset.
        if(certificate instanceof X509Cert) 
        {
            // check key in certificate
            //step 1/2
            digest.reset();
            byte[] pubKeyBytes = issuer.getPublicKeyBytes();
            
            digest.update(pubKeyBytes);
            
            //step 2/2
            if(!ByteUtil.areEqual(digest.digest(), id.getIssuerKeyHash()))
            {
                // retry with a leading zero byte before the key bytes
                digest.reset();
                
                // Second try: the key bytes moved one position right behind a zero byte, so a key
                // of n bytes becomes n+1 bytes starting with 0. A match here is accepted with only
                // a warning.
                byte[] paddedKeyBytes = new byte[pubKeyBytes.length+1];
                System.arraycopy(pubKeyBytes, 0, paddedKeyBytes, 1, pubKeyBytes.length);
                
                digest.update(paddedKeyBytes);
                
                //step 2/2
                if(!ByteUtil.areEqual(digest.digest(), id.getIssuerKeyHash()))
                {
                    String errorText = "OCSP: Received OCSP response for the wrong certificate (key).\n";
                    msgs.add(errorText);
                    result.setStatus(309);
                    if(null != events)
                        events.add(new CheckEvent(6034));
                    
                    throw new CryptoException(309, errorText);
                }
                else
                    Logger.warn("OCSP responder's issuerKeyHash not OCSPv2 compliant");
            }
        }

        // Records the production time of a response that matched the requested certificate.
        if(null != events)
            events.add(new CheckEvent(1004, response.getProducedAt()));

        /***************************************************************************************
        * NONCE check
        ***************************************************************************************/
        boolean nonceValid = false;
        
        // A nonce was requested. If the responder returns no extensions or no nonce, this is only
        // logged, and the age check below still applies.
        if (nonceBytes != null)
        {
            ResponseExtensions resExtensions = response.getResponseExtensions();
            
            if (null == resExtensions)
            {
                Logger.warn("The OCSP responder did not return a nonce, although one was requested.");
            }
            else
            {
                Asn1Object nonce = resExtensions.getNonce(); 
                
                if(null != nonce)
                {
                
                    byte[] respNonce = null;
                    try {
                        // If reading the octets fails, respNonce stays null and the comparison
                        // below fails, so the response is rejected with code 319.
                        respNonce = ((OctetString) nonce).getOctets();
                    } catch (IOException e) {
                        Logger.log("Resp nonce encode: " + e);
                    }
                    
                    // A matching nonce proves the response is fresh, so nonceValid also turns off
                    // the age check below.
                    nonceValid = ByteUtil.areEqual(nonceBytes, respNonce);
                    
                    if(!nonceValid)
                    {
                        String errorText = "OCSP responder did not return the correct nonce\n";
                        msgs.add(errorText);
                        if(null != events)
                            events.add(new CheckEvent(6024));
                        throw new CryptoException(319, errorText);
                    }
                    
                    String validString = "OCSP responder returned the correct nonce. " +
                    		"Check of the response time skipped.";
                    msgs.add(validString + "\n");
                    Logger.trace(validString);
                }
            }
        }
        
        // thisUpdate is only logged; nextUpdate decides how checkResponseAge measures age.
        Date thisUpdate = ocspResult.getThisUpdate();
        Date nextUpdate = ocspResult.getNextUpdate();
        
        Logger.trace("OCSP response producedAt=" + response.getProducedAt() + ", thisUpdate=" + thisUpdate + ", nextUpdate=" + nextUpdate + ".");
        
        // The age is checked only when no valid nonce was returned and the caller asked for it.
        if (!nonceValid && ageCheck)
        {
        	try 
        	{
        		checkResponseAge(response.getProducedAt(), nextUpdate, checkDate); 
        	}
        	catch (CryptoException ex)
        	{
        		// Only code 310, the too-old error of checkResponseAge, is turned into status 2
        		// and code 319; any other code goes on unchanged.
        		if (ex.getCode() != 310)
        			throw ex;
        		
        		result.setStatus(2);
        		msgs.add(ex.getMessage());
        		if (null != events)
        			events.add(new CheckEvent(6016));
       			throw new CryptoException(319, ex.getMessage());
        	}
        }
        
        //Check the archive cut off extension
        /***************************************************************************************
        * ArchiveCutOff extension check
        ***************************************************************************************/
        Date archiveCutOff = response.getArchiveCutoff();
        
        // A cut-off date after the certificate's expiry makes the answer unreliable, so the check
        // stops here with code 324.
        if (null != archiveCutOff && certificate.getNotAfter().before(archiveCutOff))
        {
        	String errorText = "OCSP responder's archive cut off date is after the expiry date of the checked certificate. " +
        			"Therefore the answer of the OCSP responder is not reliable.";
        	result.setStatus(2);
        	msgs.add(errorText);
        	
        	if (null != events)
            	events.add(new CheckEvent(6033));
        	
        	throw new CryptoException(324, errorText);
        }
        
        /***************************************************************************************
        * response signer check
        ***************************************************************************************/
        boolean signatureValid = false;
        String remark = "";
        // Any exception during signature verification counts as an invalid signature, and its
        // message is added to the error text.
        try
        {
            signatureValid = response.verifySignature(issuer);
        }
        catch(Exception e)
        {
            Logger.log(e);
            remark = e.getMessage();
        }

        if(!signatureValid)
        {
            String errorText = "OCSPResponse for Client Certificate failed: verify! " +
                remark + "\n";
            msgs.add("OCSP: " + errorText);
            if(null != events)
                events.add(new CheckEvent(6035));
            result.setStatus(307);
            throw new CryptoException(307, errorText);
        }
        
        // With no signer certificate in the response, the issuer is taken as the signer and its
        // chain and key usage are checked instead.
        X509Cert signer = response.getSigner();
        if (null == signer)
            signer = issuer;
        // Chain validation runs before the key usage test, so an untrusted signer fails with the
        // chain message even when its usage is also wrong.
        verifySigner(signer, response.getCertificates(), response.getProducedAt(), 
        		chainBuilder, msgs, events);
        
        /***************************************************************************************
        * EXT KEY USAGE CHECK
        ***************************************************************************************/
        boolean usageOK = false;
        // A signer with no extended key usage extension at all is rejected, because usageOK stays
        // false.
        Extension[] exts = signer.getExtensions(
            new ObjectIdentifier(ObjectIdentifier.EXTENDED_KEY_USAGE));
        
        if (exts != null)
        {
            // More than one such extension is refused outright rather than merged.
            if (1 != exts.length)
            {
                String text = "Certificate of the signer of the OCSP response contains several extKeyUsage extensions.\n";
                msgs.add(text);
                throw new CryptoException(311, text);
            }
            
            ExtendedKeyUsage eku = 
                (ExtendedKeyUsage)exts[0];
            
            usageOK = eku.isOcspSigning();
        }
        
        if (!usageOK)
        {
            String text = "Certificate of the signer of the OCSP response is not allowed to sign OCSP.\n";
            msgs.add(text);
            if (null != events)
                events.add(new CheckEvent(6036));
            throw new CryptoException(311, text);
        }
        
        /***************************************************************************************
        * / response signer check
        ***************************************************************************************/
        
        if (result != null)
        {
            try
            {
                // Errors while encoding or adding messages here are only logged; they do not
                // change the outcome.
                result.setEncodedResponse(response.getEncoded());
                
                if((null != msgs) && (response != null))
                {
                    msgs.add("Online check status:");
                    msgs.add(response.getStatusString());
                    
                    msgs.add("Online cert status:");
                    
                    for (int i=0; i<certStatuses.length; i++)
                    {
                        msgs.add(certStatuses[i].toString());
                    }
                }
            }
            catch (Exception e)
            {
                Logger.error("encode OCSP response: " + e.toString());
            }
        }
        
        // Status 2, reported as unknown in its own message, sets result status 2 and throws 319,
        // after all the checks above have passed.
        if (ocspResult.getStatus() == 2)
        {
            result.setStatus(2);
            String errorText = "Status of certificate is unknown.\n";
            msgs.add(errorText);
            if(null != events)
                events.add(new CheckEvent(6015));
            throw new CryptoException(319, errorText);
        }

        // For status 0 the optional certificate hash extension, when present, must equal a hash of
        // the whole encoded certificate, in the algorithm it names.
        if (ocspResult.getStatus() == 0)
        {
            CertHashExtension hashExtension = 
                (CertHashExtension)ocspResult.getExtension(
                new ObjectIdentifier(ObjectIdentifier.ISIS_CERT_HASH));
                       
            // A missing hash only adds a warning to the messages.
            if (null == hashExtension)
            {
                msgs.add("\nWARNING: No ISIS-MTT cert hash in OCSP response.\n");
            }
            else
            {
                HashAlgorithm hashDigest = null;

                ObjectIdentifier hashAlgorithm = hashExtension.getHashAlgorithm().getAlgorithm();
                
                try
                {
                    hashDigest = DigestFactory.create(hashAlgorithm);
                }
                catch(SigningException ex)
                {
                    String errorText = "Unknown cert hash algorithm in OCSP response: "
                        + hashAlgorithm.toString() + ": " + ex.getMessage() + "\n";
                    msgs.add("OCSP: " +errorText);
                    
                    result.setStatus(307);
                    throw new CryptoException(307, errorText);
                }
                
                byte[] certDigest = null;
                
                try
                {
                    hashDigest.update(certificate.getEncoded()); 
                    certDigest  = hashDigest.digest();
                }
                catch (Exception e)
                {
                    String errorText =  "Cannot get DER encoding of cert to compare OCSP hash.\n";
                    msgs.add("OCSP: " + errorText);
                    result.setStatus(307);
                    throw new CryptoException(307, errorText);
                }

                if(!ByteUtil.areEqual(certDigest, hashExtension.getHash()))
                {
                    String errorText = "Cert hash from OCSP responder is wrong.\n";
                    msgs.add("OCSP: " + errorText);
                    result.setStatus(307);
                    throw new CryptoException(307, errorText);
                }
            }
            
            if(null != events)
            {
                // The two events are inserted at positions 1 and 2 rather than appended, so they
                // come right after the first event already in the list.
                events.insertElementAt(new CheckEvent(4000), 1);
                events.insertElementAt(new CheckEvent(14), 2);
            }
        }
        else if(ocspResult.getStatus() == 1)
        {
            // For status 1, the revocation time and reason are copied into the result before being
            // checked, so they are kept even when this method throws.
            Date revocationDate = ocspResult.getRevocationTime();
            result.setRevocationDate(ocspResult.getRevocationTime());
            result.setRevocationReason(ocspResult.getRevocationReason());
            
            // Without a revocation date the time of revocation cannot be compared with the check
            // date, so the check fails with code 308.
            if(null == revocationDate)
            {
                String errorText = "Certificate was revoked but the revocation date is not specified in the OCSP response.";
                Logger.error("OCSP Response: "+ errorText);
                
                if(null != events)
                    events.add(new CheckEvent(6014));
                throw new CryptoException(308, errorText);
            }
            
            if(null != events)
                events.add(new CheckEvent(5004, revocationDate));
            
            // Only a revocation strictly before the check date fails the check. Example: revoked
            // on day 10, check date day 12 throws 308; check date day 8 only marks the result as
            // revoked.
            if(revocationDate.before(checkDate))
            {
                result.setStatus(1);
                String errorText = "Certificate was revoked on " + revocationDate.toString() +
                    " before checkDate " + checkDate.toString();
                Logger.debug("OCSP Response: " + errorText);
                if(null != events)
                    events.add(new CheckEvent(6013));
                throw new CryptoException(308, errorText);
            }
            else
            {
                Logger.debug("OCSP Response : Certificate was revoked on " + 
                        revocationDate.toString() + " after checkDate " + checkDate.toString());
                if(null != events)
                    events.add(new CheckEvent(5005));
                result.setRevoked(true);
            }
        }
        // Reached for status 0, and for status 1 with a revocation after the check date; both end
        // with status 0, the latter with the revoked flag set.
        result.setStatus(0);
    }
    
    /**
     * Validates the signer's chain as of the response's production time. A certificate held by the
     * chain builder that is byte-for-byte equal to the signer replaces it, and the certificates
     * sent in the response are added as possible intermediates.
     */
    private final void verifySigner(BaseCertificate signer, X509Cert[] certs, Date producedAt, 
    		ChainBuilder chainBuilder, Vector<String> msgs, Vector<CheckEvent> events) throws CryptoException
    {        
        // A chain builder is required; without one no response can be accepted.
        if(null == chainBuilder)
            throw new CryptoException(311, "No chain validator!");
        
        Vector chain = new Vector();
        
        String signerPart = ""; 
        
        // For X.509 signers, certificates with the same subject name are looked up so that the
        // validated object comes from the chain builder itself.
        if(signer instanceof X509Cert) 
        {
            DistinguishedName name = ((X509Cert)signer).getSubjectName();
            
            signerPart = " '" +  name.asString() + "'";   
            
            Logger.info("OCSP response signed by" + signerPart);
            
            X509Cert[] signCerts = null;
            
            try
            {
                signCerts = chainBuilder.findCertificates(name, null);
            }
            catch(Exception e)
            {
                Logger.log(e);
                throw new CryptoException("Could not ask the chain validator for a " +
                    "certificate having the same subject name as the OCSP signing certificate " 
                    + signerPart + " : " + e.toString());
            }
            
            // Only an exact byte match replaces the signer; a certificate with the same name but
            // different content is ignored.
            if(null != signCerts)
                for (int i=0; i<signCerts.length; i++)
                    if(ByteUtil.areEqual(signCerts[i].getEncoded(), signer.getEncoded()))
                        signer = signCerts[i];
        }
        
        msgs.add(MessageCatalog.get(61000013) + signerPart);
        
        // The response's certificates are added to the chain builder before validation, so they
        // stay available to later validations by the same builder.
        chainBuilder.addCertificates(certs);
        
        // validateChain must return exactly 1; any other value counts as an untrusted chain.
        boolean chainValid = (1 == chainBuilder.validateChain(
            signer, producedAt, msgs, chain, null, events, true, true, false));
        
        if(!chainValid)
        {
            Logger.error("OCSP: untrusted signing certificate: "+signer.toString());
            throw new CryptoException(311, "Certificate chain for the " +
                    "signer of the OCSP response could not be validated");
        }
    }
    
    /**
     * Check if the response is not too far in the past
     * @param producedAt
     * @param nextUpdate
     * @param checkDate
     * @throws CryptoException
     */
    private final void checkResponseAge(Date producedAt, Date nextUpdate, Date checkDate) throws CryptoException
    {
        // Without a check date there is nothing to compare, so any response age passes.
        if (checkDate == null)
        	return;
        
        // Default tolerance of 30 seconds when no settings exist. With settings, a tolerance of 0
        // or less turns the age check off entirely.
        int acceptedExceedanceOfNextUpdate = 30;
        
        if (null != settings)
        {
        	acceptedExceedanceOfNextUpdate = settings.getToleranceSeconds();
        	if (0 >= acceptedExceedanceOfNextUpdate)
        	{
        		Logger.warn("OCSP response age not checked, according to properties.");
        		return;
        	}
        	Logger.info("OCSP time tolerance set to " + acceptedExceedanceOfNextUpdate + 
        				" seconds, according to properties.");
        }
        
        // Without nextUpdate the response must be at most the tolerance older than the check date.
        // Example: produced 45 000 ms before the check date gives 45 s, more than 30, so it throws
        // 310.
        if (nextUpdate == null)
        {
        	Logger.trace("Maximum accepted OCSP response age at check date " + acceptedExceedanceOfNextUpdate + " seconds.");
       	 	// Integer division truncates, so 30 999 ms counts as 30 s and still passes a 30 second
       	 	// tolerance.
       	 	if (((checkDate.getTime() - producedAt.getTime()) / 1000) > acceptedExceedanceOfNextUpdate)
       	 	{
       	 		String errorText =  "Status of certificate is unknown, because the OCSP response was produced at " + producedAt + 
       	 							". That is more than the accepted " + acceptedExceedanceOfNextUpdate + " seconds before the check date "
       	 							+ checkDate;
       	 		Logger.error(errorText);
       	 		throw new CryptoException(310, errorText);
       	 	}
        }
        else
        {
       	 	Logger.trace("Maximum accepted exceedance of the announced next update of the OCSP response at check date " + acceptedExceedanceOfNextUpdate + " seconds.");
       	 	// With nextUpdate the response may be used until the tolerance after that date.
       	 	// Example: check date 31 s past nextUpdate with a 30 s tolerance throws 310. A check
       	 	// date before nextUpdate gives a negative value and passes.
       	 	if (((checkDate.getTime() - nextUpdate.getTime()) / 1000) > acceptedExceedanceOfNextUpdate)
       	 	{
       	 		String errorText =  "Status of certificate is unknown, because the OCSP response produced at " + producedAt + 
       	 							" has an announced next update at " + nextUpdate + ". That is more than the accepted " + acceptedExceedanceOfNextUpdate +
       	 							" seconds before the check date " + checkDate;
       	 		Logger.error(errorText);
       	 		throw new CryptoException(310, errorText);
       	 	}   	 	
        }
	}                               
}
