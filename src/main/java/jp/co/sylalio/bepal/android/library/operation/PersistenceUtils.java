package jp.co.sylalio.bepal.android.library.operation;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.Content;

@Singleton
public class PersistenceUtils {

	@Inject
	public PersistenceUtils() {}


	/**
	 * This generic method will read in a collection of {@link Content} objects previously serialized by {@link #writeObjectCollectionsForPersistence(Iterable)}.
	 * 
	 * <p>
	 * This method must be passed an implementation of {@link Queryable} that is able to use a String ID field and look up a particular object.
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> collectionToAddTo, Queryable<T> queryable) throws IOException, SQLException {
		// Reads one collection: an int count followed by that many UTF IDs. The writer puts
		// collections back to back with no outer count, so call this once per collection, in write
		// order.
		int numItems = ois.readInt();
		for (int n = 0; n < numItems; n++) {
			String id = ois.readUTF();
			T item = queryable.queryForId(id);
			// IDs with no match are logged and dropped, so the collection can grow by fewer than
			// numItems.
			if (item != null) {
				collectionToAddTo.add(item);
			} else {
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
			}

		}
	}

	/**
	 * Generates a String object that can be written to the database to persistently represent the collections.
	 * 
	 * This method requires that the {@link Content#getLocalStorageId()} be the method used for persistence.
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collectionsOfContent) throws IOException {
		ByteArrayOutputStream baos = null;
		String n = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream ois = new ObjectOutputStream(baos);
			for (Collection<? extends Content<?>> collection : collectionsOfContent) {
				// The collection is locked while its size and IDs are written, so the count
				// matches the IDs that follow.
				synchronized (collection) {
					ois.writeInt(collection.size());
					for (Content<?> part : collection) {
						// writeUTF caps each ID at 65535 encoded bytes. A longer ID throws an
						// IOException, which is logged, and null is returned.
						ois.writeUTF(part.getLocalStorageId());
					}
				}
			}
			ois.close();
			// Base64 turns the binary stream into text that can be stored in a string column.
			// Base64.DEFAULT inserts line breaks, so decode with the same flags before reading.
			n = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		// On IOException the failure is logged and null is returned, not thrown.
		return n;
	}

	/**
	 * This generic method will read in a mapping of a String to collections of {@link Content} objects previously serialized by {@link #writeObjectMapForPersistence(Map)} .
	 * 
	 * <p>
	 * This method must be passed an implementation of {@link Queryable} that is able to use a String ID field and look up a particular object.
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> mapToPopulate, Queryable<T> queryable) throws IOException, SQLException {
		// Mirrors writeObjectMapForPersistence: an entry count, then for each entry its item
		// count, its key and its IDs. The count comes before the key.
		int numCollections = ois.readInt();
		for (int n = 0; n < numCollections; n++) {
			int numItems = ois.readInt();
			String mapKey = ois.readUTF();
			ArrayList<T> collectionToAddTo = new ArrayList<T>();
			for (int i = 0; i < numItems; i++) {
				String id = ois.readUTF();
				T item = queryable.queryForId(id);
				if (item != null) {
					collectionToAddTo.add(item);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
				}
			}
			// A key whose IDs all fail lookup still maps to an empty list. A repeated key replaces
			// the earlier list.
			mapToPopulate.put(mapKey, collectionToAddTo);
		}
	}

	/**
	 * Generates a String object that can be written to the database to persistently represent the map.
	 * 
	 * This method requires that the {@link Content#getLocalStorageId()} be the method used for persistence.
	 */
	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> mapOfContent) throws IOException {
		ByteArrayOutputStream baos = null;
		String n = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream ois = new ObjectOutputStream(baos);
			// Example: {"a": [x, y]} is written as int 1, int 2, "a", then the IDs of x and y.
			ois.writeInt(mapOfContent.size());
			for (Map.Entry<String, ? extends Collection<? extends Content<?>>> me : mapOfContent.entrySet()) {
				Collection<? extends Content<?>> collection = me.getValue();
				synchronized (collection) {
					ois.writeInt(collection.size());
					ois.writeUTF(me.getKey());
					for (Content<?> part : collection) {
						ois.writeUTF(part.getLocalStorageId());
					}
				}
			}
			ois.close();
			n = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
			}
		}
		return n;
	}


	/**
	 * Reads an object from the given stream.
	 * 
	 * <p>
	 * This will return an object of potentially any type.
	 */
	public Object readPersistedObject(ObjectInputStream ois) throws IOException {
		Object object = null;

		try {
			// Returns null both for a stored null and for a class that cannot be found. Callers
			// cannot tell the two apart.
			object = ois.readObject();
			if (object == null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}

		return object;
	}

	/**
	 * Serializes the given object and returns it as a Base64 String that can be written to the database.
	 */
	public <T> String writeObjectForPersistence(T object) throws IOException {
		ByteArrayOutputStream baos = null;
		String n = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream ois = new ObjectOutputStream(baos);
			// The object must be Serializable. Otherwise the IOException is logged and null is
			// returned.
			ois.writeObject(object);
			ois.close();
			n = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			baos.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}

		return n;
	}
}
