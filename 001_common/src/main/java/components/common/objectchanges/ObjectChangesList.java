/*
 * Keeps an ordered log of ObjectChange records of kind "change", "add" or "delete", guarded by the
 * read-write lock it inherits. Query methods hold the read lock and return new lists that share
 * the same record objects. Removal and replacement hold the write lock. Records are appended at
 * the end, so the newest-per-property queries walk backward from the end and keep the first match
 * they meet. buildChangesList compares annotated fields of two objects by reflection and appends
 * one "change" record per differing field. syncPropertyChanges then uses such logs to copy field
 * values from one object to another wherever the origin holds the newer change.
 */
package components.common.objectchanges;

import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * List for tracking changes in objects.
 *
 */
@XmlRootElement
public class ObjectChangesList extends ReadWriteLockList<ObjectChange> {

	/**
	 * Returns the list itself, so JAXB writes each record inside a "changedItems" wrapper element,
	 * and each record element is also named "changedItems".
	 */
	@XmlElementWrapper(name = "changedItems")
	@XmlElement(name = "changedItems")
	List<ObjectChange> getObjectChanges() {
		return this;
	}

	/**
	 * Check if there are changes for the given object id and the given type.
	 *
	 * @param objectId
	 * @param objectType
	 * @return
	 * @throws InterruptedException
	 */
	public boolean hasChange(String objectId, String objectType) throws InterruptedException {
		// Only "change" records count. A null objectId matches only records whose objectId is also
		// null, and a non-null one must be equal, with the type matching in both cases. Records
		// need non-null changeType and objectType, or the scan throws NullPointerException.
		getReadLock();
		try {
			for (ObjectChange c : this) {
				if (c.changeType.equals("change")) {
					if ((objectId == null) && ((c.objectId == null) && (c.objectType.equals(objectType)))) {
						return true;
					} else if ((objectId != null) && (c.objectId != null) && (c.objectType.equals(objectType))) {
						if (objectId.equals(c.objectId)) {
							return true;
						}
					}
				}
			}
		} finally {
			// The finally block releases the read lock on every exit, including the early true
			// returns inside the loop.
			releaseReadLock();
		}
		return false;
	}

	/**
	 * Retrieve the change by its id.
	 *
	 * @param changeId
	 * @return
	 * @throws InterruptedException
	 */
	public ObjectChange getById(int changeId) throws InterruptedException {
		// Scans in list order and returns the first record with the id, so with duplicate ids the
		// earliest one wins; returns null if none matches.
		getReadLock();
		try {
			for (Iterator<ObjectChange> iterator = iterator(); iterator.hasNext();) {
				ObjectChange g = iterator.next();
				if (g.changeId == changeId) {
					return g;
				}
			}
		} finally {
			releaseReadLock();
		}
		return null;
	}

	/**
	 * Retrieve the change with the highest change id.
	 *
	 * @return
	 * @throws InterruptedException
	 */
	public ObjectChange getMaxChange() throws InterruptedException {
		getReadLock();
		try {
			ObjectChange c = null;
			int maxId = 0;
			for (ObjectChange p : this) {
				// A higher id wins, and an id of 0 is taken while nothing positive has been seen
				// yet. For ids [0, 4, 0] the first record is chosen, then 4, and the trailing 0 is
				// skipped. For [0, 0] the second record wins. Negative ids are never chosen, and
				// an empty list gives null.
				if ((p.changeId > maxId) || ((p.changeId == 0) && (maxId == 0))) {
					maxId = p.changeId;
					c = p;
				}
			}
			return c;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Get all changes not older than the given timestamp.
	 *
	 * @param time
	 * @return
	 * @throws InterruptedException
	 */
	public ObjectChangesList getByTimestamp(Timestamp time) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			for (ObjectChange p : this) {
				// The bound is inclusive (>=), which complements removeByTimestamp's strict <: a
				// record stamped exactly at time is kept by both.
				if (p.recordTimestamp.compareTo(time) >= 0) {
					result.add(p);
				}
			}
			return result;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * For each property within an object, return the newest change.
	 *
	 * @param objectId
	 * @param objectType
	 * @return
	 */
	public ObjectChangesList getMaxChanges(String objectId, String objectType) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			ObjectChange c = null;
			// Starts the iterator past the last element so that hasPrevious/previous walks from
			// newest to oldest. The first record seen for a property is therefore the newest one,
			// and containsKey keeps later, older ones out. For a property recorded at positions 2
			// and 7, position 7 is kept.
			ListIterator<ObjectChange> li = this.listIterator(this.size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) {
					if ((objectId == null) && ((c.objectId == null) && (c.objectType.equals(objectType)))) {
						if (!map.containsKey(c.property)) {
							map.put(c.property, c);
						}
					} else if ((objectId != null) && (c.objectId != null) && (c.objectType.equals(objectType))) {
						if (objectId.equals(c.objectId)) {
							if (!map.containsKey(c.property)) {
								map.put(c.property, c);
							}
						}
					}
				}
			}
			// The result follows HashMap order, not log order, and holds one record per property
			// name, a null property name included.
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}

	public ObjectChangesList getMaxChanges(String objectId, String objectType, boolean updateTimestamp)
			throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			ObjectChange c = null;
			ListIterator<ObjectChange> li = this.listIterator(this.size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) {
					if ((objectId == null) && ((c.objectId == null) && (c.objectType.equals(objectType)))) {
						if ((!map.containsKey(c.property))) {
							// Only the record chosen as newest for its property gets a fresh
							// timestamp; older records for the same property are left unchanged.
							// The refresh modifies the shared record in place.
							if (updateTimestamp) {
								c.updateTimestamp();
							}
							map.put(c.property, c);
						}
					} else if ((objectId != null) && (c.objectId != null) && (c.objectType.equals(objectType))) {
						if (objectId.equals(c.objectId)) {
							if (!map.containsKey(c.property)) {
								if (updateTimestamp) {
									c.updateTimestamp();
								}
								map.put(c.property, c);
							}
						}
					}
				}
			}
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}

	public ObjectChangesList getMaxChanges(String objectId, boolean updateTimestamp) throws InterruptedException {
		getReadLock();
		ObjectChangesList result = new ObjectChangesList();
		try {
			ObjectChange c = null;
			ListIterator<ObjectChange> li = this.listIterator(this.size());
			Map<String, ObjectChange> map = new HashMap<String, ObjectChange>();
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) {
					// Matches on objectId alone, across all object types, so the same property
					// name under two types collapses into one entry. A null objectId always yields
					// an empty list.
					if ((objectId != null) && (c.objectId != null)) {
						if (objectId.equals(c.objectId)) {
							if (!map.containsKey(c.property)) {
								if (updateTimestamp) {
									c.updateTimestamp();
								}
								map.put(c.property, c);
							}
						}
					}
				}
			}
			result.addAll(map.values());
		} finally {
			releaseReadLock();
		}
		return result;
	}

	/**
	 * Delete a change by its id.
	 *
	 * @param changeId
	 * @throws InterruptedException
	 */
	public void removeById(int changeId) throws InterruptedException {
		// The lookup takes and releases its own read lock before the write lock is acquired. An
		// unknown id leaves the list unchanged.
		ObjectChange g = this.getById(changeId);
		getWriteLock();
		try {
			if (g != null) {
				this.remove(g);
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Delete all changes older than the given timestamp.
	 *
	 * @param time
	 * @throws InterruptedException
	 */
	public void removeByTimestamp(Timestamp time) throws InterruptedException {
		getWriteLock();
		try {
			// Loops over a copied array so that remove can change the list while the loop
			// continues. Records strictly older than time are dropped.
			ObjectChange[] snapshot = this.toArray(new ObjectChange[this.size()]);
			for (ObjectChange g : snapshot) {
				if (g.recordTimestamp.compareTo(time) < 0) {
					this.remove(g);
				}
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Delete all changes older than the given hours compared to the given timestamp.
	 *
	 * @param time
	 * @param hours
	 * @throws InterruptedException
	 */
	public void removeByTimestamp(Timestamp time, int hours) throws InterruptedException {
		getWriteLock();
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			// Moves the limit back by the given hours. For time 12:00 and hours 3 the limit is
			// 09:00, and records stamped before 09:00 are removed. Negative hours move the limit
			// forward.
			cal.add(Calendar.HOUR, -hours);
			Timestamp limit = new Timestamp(cal.getTimeInMillis());
			ObjectChange[] snapshot = this.toArray(new ObjectChange[this.size()]);
			for (ObjectChange g : snapshot) {
				if (g.recordTimestamp.compareTo(limit) < 0) {
					this.remove(g);
				}
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Replace change by its id.
	 *
	 * @param propertyChange
	 * @throws InterruptedException
	 */
	public void replace(ObjectChange propertyChange) throws InterruptedException {
		getWriteLock();
		try {
			// The new record takes the old record's index, so log order is kept. If no record has
			// that id, getById returns null, indexOf finds nothing, and the list stays as it is.
			int idx = this.indexOf(getById(propertyChange.changeId));
			if (idx >= 0) {
				this.remove(idx);
				this.add(idx, propertyChange);
			}
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * XmlTransient keeps this derived view out of XML output; it collects every "delete" record in
	 * log order.
	 */
	@XmlTransient
	public ObjectChangesList getDeletions() throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	public ObjectChangesList getDeletions(String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					if (c.objectType.equals(objectType)) {
						resultList.add(c);
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Uses the same id rule as hasChange: a null id matches only records with a null objectId,
	 * otherwise the ids must be equal, and the type must match either way.
	 */
	public ObjectChangesList getDeletions(String objectId, String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					if ((c.objectId == null) && (objectId == null)) {
						if (c.objectType.equals(objectType)) {
							resultList.add(c);
						}
					} else if ((c.objectId != null) && (objectId != null)) {
						if (c.objectId.equals(objectId)) {
							if (c.objectType.equals(objectType)) {
								resultList.add(c);
							}
						}
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	public ObjectChangesList getDeletions(String objectId, String objectType, boolean updateTimestamp)
			throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					if ((c.objectId == null) && (objectId == null)) {
						if (c.objectType.equals(objectType)) {
							// Unlike the getMaxChanges overloads, this refreshes the timestamp of
							// every matching deletion, not just the newest one.
							if (updateTimestamp) {
								c.updateTimestamp();
							}
							resultList.add(c);
						}
					} else if ((c.objectId != null) && (objectId != null)) {
						if (c.objectId.equals(objectId)) {
							if (c.objectType.equals(objectType)) {
								if (updateTimestamp) {
									c.updateTimestamp();
								}
								resultList.add(c);
							}
						}
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	public ObjectChangesList getDeletionsId2(String objectId2, String objectType) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("delete")) {
					// Applies the deletion id rule to objectId2 instead of objectId.
					if ((c.objectId2 == null) && (objectId2 == null)) {
						if (c.objectType.equals(objectType)) {
							resultList.add(c);
						}
					} else if ((c.objectId2 != null) && (objectId2 != null)) {
						if (c.objectId2.equals(objectId2)) {
							if (c.objectType.equals(objectType)) {
								resultList.add(c);
							}
						}
					}
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * XmlTransient keeps this view out of XML output; it collects every "add" record in log order.
	 */
	@XmlTransient
	public ObjectChangesList getAdds() throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				if (c.changeType.equals("add")) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}
	public ObjectChange getPropertyChange(String property) throws InterruptedException {
		getReadLock();
		try {
			ObjectChange c = null;
			// Returns the newest "change" record for the property, whatever its object id or type.
			// A null property argument finds nothing, while a record with a null property makes
			// the scan throw.
			ListIterator<ObjectChange> li = this.listIterator(this.size());
			while (li.hasPrevious()) {
				c = li.previous();
				if (c.changeType.equals("change")) {
					if (c.property.equals(property)) {
						return c;
					}
				}
			}
		} finally {
			releaseReadLock();
		}
		return null;
	}
	public ObjectChangesList getUnsynced(boolean force, Timestamp syncTime) throws InterruptedException {
		getReadLock();
		try {
			ObjectChangesList resultList = new ObjectChangesList();
			for (ObjectChange c : this) {
				// Which records need syncing is decided entirely by ObjectChange.needsSync, given
				// force and syncTime.
				if (c.needsSync(force, syncTime)) {
					resultList.add(c);
				}
			}
			return resultList;
		} finally {
			releaseReadLock();
		}
	}

	public void addPropertyChange(String objectId, String objectType, String property, String userId) {
		ObjectChange change = new ObjectChange(objectId, objectType, "change", property, userId);
		// Stamps the record before appending it at the end, which keeps the newest-last order that
		// the backward scans rely on.
		change.updateTimestamp();
		this.add(change);
	}
	public void addPropertyChange(String objectId, String objectId2, String objectType, String property,
			String userId) {
		ObjectChange change = new ObjectChange(objectId, objectId2, objectType, "change", property, userId);
		change.updateTimestamp();
		this.add(change);
	}

	public static ObjectChangesList buildChangesList(String objectId, Object origObj, Object changedObj, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		ObjectChangesList changeList = new ObjectChangesList();
		// Uses the simple class name of origObj as the object type, collects into a fresh list,
		// and leaves objectId2 null.
		String objectType = origObj.getClass().getSimpleName();
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectType, String objectId,
			Object origObj, Object changedObj, String userId)
					throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectId, Object origObj,
			Object changedObj, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		String objectType = origObj.getClass().getSimpleName();
		return buildChangesList(changeList, objectType, objectId, null, origObj, changedObj, userId);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList changeList, String objectType, String objectId,
			String objectId2, Object origObj, Object changedObj, String userId)
					throws NoSuchFieldException, SecurityException, IllegalAccessException {

		// Walks up through every superclass so that annotated fields declared in parent classes
		// are compared too; only fields marked ObjectPropertyChange are considered.
		Class<?> cls = origObj.getClass();
		while (cls != null) {
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields) {
				if (field.isAnnotationPresent(ObjectPropertyChange.class)) {
					Object valOrig = BeanUtils.getProperty(origObj, field);
					Object valNew = BeanUtils.getProperty(changedObj, field);
					// When both values are non-null, equals decides. When exactly one is null, the
					// field counts as changed. When both are null, it does not. For example, "a"
					// vs "a" adds nothing, while null vs "a" adds a record named after the field.
					if ((valOrig != null) && (valNew != null)) {
						if (!valOrig.equals(valNew)) {
							changeList.addPropertyChange(objectId, objectId2, objectType, field.getName(), userId);
						}
					} else if ((valOrig != null) || (valNew != null)) {
						changeList.addPropertyChange(objectId, objectId2, objectType, field.getName(), userId);
					}
				}
			}
			cls = cls.getSuperclass();
		}

		return changeList;
	}

	/**
	 * Returns true if at least one property value was copied from origObj into changedObj.
	 */
	public static boolean syncPropertyChanges(Object origObj, ObjectChangesList origChangeList, Object changedObj,
			ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException,
					NoSuchFieldException, InterruptedException {
		boolean changed = false;
		if (origChangeList.size() > 0) {
			for (ObjectChange propchange : origChangeList) {
				// Each record leads to the newest change for its property on both sides, so a
				// property recorded several times in origChangeList is processed once per record.
				ObjectChange orig = origChangeList.getPropertyChange(propchange.property);
				ObjectChange change = changedChangeList.getPropertyChange(propchange.property);
				if (orig == null) {
					continue;
				}
				if (change != null) {
					// Copies only when the changed side's newest change is strictly older. For
					// orig 10:05 and changed 10:00 the origin value is copied, while equal
					// timestamps keep changedObj's value.
					if (change.recordTimestamp.compareTo(orig.recordTimestamp) < 0) {
						try {
							BeanUtils.setProperty(changedObj, orig.property,
									BeanUtils.getProperty(origObj, orig.property));
							changed = true;
						} catch (NoSuchFieldException ex) {
						}
					}
				} else {
					// With no change recorded on the changed side, the origin value is always
					// copied.
					try {
						BeanUtils.setProperty(changedObj, orig.property,
								BeanUtils.getProperty(origObj, orig.property));
						changed = true;
					} catch (NoSuchFieldException ex) {
					}
				}
			}
		}
		return changed;
	}

}
