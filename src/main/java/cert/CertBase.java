package cert;

/**
 * Common base of the certificate table definitions (certs_private, certs_public).
 */
public abstract class CertBase {
}
