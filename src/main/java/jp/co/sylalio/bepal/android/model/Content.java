/*
 * Declares content that owns operations and can be persisted, with a local storage id and download
 * size.
 */
package jp.co.sylalio.bepal.android.model;

import jp.co.sylalio.bepal.android.library.operation.OperationOwner;
import jp.co.sylalio.bepal.android.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable
{
	String getLocalStorageId();
	long getDownloadSize();
}
