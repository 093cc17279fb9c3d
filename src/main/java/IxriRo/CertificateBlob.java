/*
 * Parses a PKCS#7 blob and keeps its raw bytes, its certificates in chain order, and a wrapper
 * around the last certificate of that order as the leaf.
 */
package IxriRo;

import java.security.cert.X509Certificate;
import java.util.Vector;

class CertificateBlob
{
	public Vector certificates;
	public byte blob[];
	public CertificateWrapper leafCertificate;

	public CertificateBlob( )
	{
		certificates = ( new Vector( ) );
		blob = Constants.EMPTY_BYTES;
		leafCertificate = null;
	}

	/**
	 * Certificates are appended to the existing list, so a second call adds to the first call's
	 * certificates. blob and leafCertificate are set only after the structure has been accepted as
	 * SignedData.
	 */
	public void loadCertificates( byte cert[] )
	{
		PkcsParser pp = new PkcsParser( );
		pp.decode( cert );
		if ( !( pp.contentInfo.content instanceof SignedData ) )
		{
			throw new ProtocolException( 271, "Blob is not a correct PKCS7 structure." );
		} else
		{
			SignedData data = (SignedData) pp.contentInfo.content;
			for ( int i = 0; i < data.certificates.size( ); i++ )
				certificates.add( data.certificates.get( i ) );

			// The leaf is taken from the last position, so it depends on the order orderChain
			// leaves behind; an empty chain gives a null leafCertificate.
			CertificateStore.orderChain( certificates );
			blob = cert;
			leafCertificate = certificates.size( ) != 0 ? new CertificateWrapper( (X509Certificate) certificates.get( certificates.size( ) - 1 ) ) : null;
			return;
		}
	}
}
