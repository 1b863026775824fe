/*
 * Creates and checks enveloped XML-DSig signatures over a whole document. Signing loads the
 * profile's key store, takes the key and certificate chain by SN, maps the key's algorithm OID to
 * a signature URI and a digest URI, appends the Signature to the root and serialises the result.
 * Verification parses the text, takes its first Signature element and checks it with the
 * certificate held in that signature's KeyInfo. Both paths first call JCPXMLDSigInit.init, which
 * registers the GOST URIs.
 */
package kz.prilano.functions;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.prilano.xmldsig.JCPXMLDSigInit;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLFunctions {
	private KeyStoreFunctions keyStoreFunctions = new KeyStoreFunctions();
	private CSPInfoFunctions cspInfoFunctions = new CSPInfoFunctions();

	public String signXmlDS(String xml, String charsetName, String dn, boolean isDnPart, String profile, String password, String algOid) throws Exception{
		// Finds the SN from DN text (the whole DN, or with isDnPart a part of it) and the
		// algorithm OID, then signs as the SN overload does.
		String sn = keyStoreFunctions.getSn(profile, password, dn, isDnPart, algOid);
		return signXmlDS(xml, charsetName, profile, password, sn);
	}

	public String signXmlDS(String xml, String charsetName, String profile, String password, String sn) throws Exception{
		JCPXMLDSigInit.init();
		KeyStore keyStore = keyStoreFunctions.loadKeyStore(profile.getBytes(), 2, password);
		// The password serves as both the store and the key password; an unknown alias leaves the
		// key or chain null and leads to the exception below.
		Key key = keyStore.getKey(sn, KeyStoreFunctions.toChars(password));
		Certificate[] chain = keyStore.getCertificateChain(sn);
		if(key == null || chain == null || chain[0] == null)
			throw new Exception("No key with a certificate: " + sn);
		String algOid = cspInfoFunctions.getAlgOidByKey(key, 3);
		String signatureUri;
		String digestUri;
		// Only two key OIDs are supported, each paired with its own URIs; any other algorithm is
		// refused before the document is parsed.
		if("1.2.840.113549.1.1.5".equals(algOid)){
			signatureUri = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
			digestUri = MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
		}else if("1.2.643.2.2.3".equals(algOid)){
			signatureUri = JCPXMLDSigInit.GOST_SIGNATURE_URI;
			digestUri = JCPXMLDSigInit.GOST_DIGEST_URI;
		}else{
			throw new IllegalArgumentException("Illegal argument: " + algOid);
		}
		Document document = parse(xml);
		// The base URI is empty, and SignedInfo is canonicalised without comments.
		XMLSignature signature = new XMLSignature(document, "", signatureUri, Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		// Appending to the root makes the signature enveloped; the enveloped-signature transform
		// then removes this element before the reference is digested.
		document.getDocumentElement().appendChild(signature.getElement());
		Transforms transforms = new Transforms(document);
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		// The reference URI "" covers the whole document.
		signature.addDocument("", transforms, digestUri);
		// The signer certificate goes into KeyInfo, where getCertificate reads it back during
		// verification.
		signature.addKeyInfo((X509Certificate)chain[0]);
		signature.sign(key);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without a charset, the transformer keeps its default output encoding.
		if(charsetName != null && !charsetName.trim().equals(""))
			transformer.setOutputProperty(OutputKeys.ENCODING, charsetName);
		// An XML declaration is written only if the input began with one.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xml.trim().startsWith("<?xml") ? "no" : "yes");
		document.setXmlStandalone(true);
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	public Boolean verifyXmlDS(String xml, String charsetName) throws Exception{
		XMLSignature signature = getSignature(xml);
		// The check uses the certificate embedded in the same signature; the tests expect false
		// once the signed text is altered.
		return signature.checkSignatureValue(getCertificate(signature));
	}

	public byte[] getCertificateFromXmlDs(String xml, String charsetName) throws Exception{
		return getCertificate(getSignature(xml)).getEncoded();
	}

	private Document parse(String xml) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for the namespaced lookup of the Signature element.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private XMLSignature getSignature(String xml) throws Exception{
		JCPXMLDSigInit.init();
		// Only the first Signature element in the XML-DSig namespace is used.
		Element element = (Element)parse(xml).getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE).item(0);
		if(element == null)
			throw new Exception("No XML signature");
		return new XMLSignature(element, "");
	}

	private X509Certificate getCertificate(XMLSignature signature) throws Exception{
		// A missing KeyInfo and a KeyInfo without an X509 certificate both lead to the exception.
		X509Certificate certificate = signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
		if(certificate == null)
			throw new Exception("No certificate in the XML signature");
		return KeyStoreFunctions.toCertificate(certificate.getEncoded());
	}
}
