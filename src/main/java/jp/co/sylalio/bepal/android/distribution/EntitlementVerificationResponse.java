package jp.co.sylalio.bepal.android.distribution;

import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to a catalog entitlement check: the folio as the server now
 * describes it, and the nonce the client must send back once the download is complete.
 */
public class EntitlementVerificationResponse {
	/**
	 * The folio's list entry, applied to the folio before its download starts.
	 */
	public FolioDescriptor folioDescriptor = null;

	/**
	 * Non-empty; sent back with issueDownloadComplete.
	 */
	public String downloadCompleteNonce = null;
}
