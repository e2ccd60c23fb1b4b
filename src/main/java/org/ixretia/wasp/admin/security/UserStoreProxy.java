/*
 * Presents a remote PStoreService as a local UserStore, converting property maps to and from
 * UserProperty arrays whose values are bytes. Encoding and decoding use serializers from a local
 * user store, fetched lazily from PStore and then reused, together with a cached set of the
 * attribute names it supports. Reads send that set to the service, and values whose names have no
 * local serializer are logged and dropped. Writes log any property types the server reports it
 * could not store, and delete events reach listeners only after the service call returns.
 */
package org.ixretia.wasp.admin.security;

import com.idoox.debug.Category;
import com.idoox.security.pstore.PasswordPropertySerializer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.idoox.security.pstore.AbstractUserStore;
import org.idoox.security.pstore.BadPasswordException;
import org.idoox.security.pstore.PStore;
import org.idoox.security.pstore.PropertySerializer;
import org.idoox.security.pstore.UserEntry;
import org.idoox.security.pstore.UserIterator;
import org.idoox.security.pstore.UserStore;
import org.idoox.security.pstore.UserStoreException;
import org.idoox.security.pstore.UserStoreSource;
import org.idoox.util.RuntimeWrappedException;

public class UserStoreProxy
  extends AbstractUserStore {
  /**
   * Walks the raw entries from the service and decodes each one lazily, as next is called, into a
   * UserEntry.
   */
  protected class UserIteratorImpl
  implements UserIterator {
   Iterator it;

    public UserIteratorImpl(HashSet rawSet) {
      it = rawSet.iterator();
    }

    public boolean hasNext() {
      return it.hasNext();
    }
    public UserEntry next() throws NoSuchElementException {
      RawUserEntry entry = (RawUserEntry) it.next();
      final String userId = entry.getUserId();
      HashSet unsup = new HashSet();
      // Properties with no local serializer are collected into unsup and left out of the map
      // instead of failing the whole entry.
      final Map map = arrayToMap(getUserStore(), entry.getProperties(), unsup);
      if (unsup.size() > 0) {
        cat.warn("Unable to decode properties:" + unsup);
      }
      // The returned entry holds the already decoded map, so its getters do no further decoding.
      return new UserEntry() {
        public String getUserId() { return userId; }
        public Map getProperties() { return map; }
        public Object getProperty(String key) { return map.get(key);}
      };
    }
  }

   /**
    * Decodes each named byte value with the serializer registered for that name. A null array
    * gives an empty map.
    */
   private static HashMap arrayToMap(UserStore ustore,
                                         UserProperty[] array,
                                         HashSet unsupported) {
    if (array == null) {
      return new HashMap();
    }
    HashMap result = new HashMap();
    Object oValue;
    int i;

    for (i = 0; i < array.length; i++) {
      // Null slots stand for properties the service left out for this caller.
      if (array[i] == null) continue;
      String name = array[i].getPropertyName();
      oValue = null;
      PropertySerializer ser = ustore.getPropertySerializer(name);
      // With a collecting set, a name without a serializer is recorded and skipped, so it never
      // appears in the result.
      if (ser == null && unsupported != null) {
        unsupported.add(name);
      } else {
        if (array[i] != null) {
          oValue = ser.decode(array[i].getPropertyValue());
        }
        result.put(name, oValue);
      }
    }
    return result;
  }


    /**
     * Encodes a Map into a UserProperty array with one slot per map entry. A null map gives an
     * empty array.
     */
    private static UserProperty[] mapToArray(UserStore ustore,
                                           Map map,
                                           HashSet supported) {
     UserProperty[] result;
    if (map == null) {
      return new UserProperty[0];
    }
    Iterator iterator = map.entrySet().iterator();
    String propertyName;
    Object value;

   // The iterator advances once per slot, so slot i always matches the i-th entry in the map's
   // iteration order.
   result = new UserProperty[map.size()];
   for (int i = 0; i < result.length; i++) {
      Map.Entry entry = (Map.Entry) iterator.next();
      propertyName = (String) entry.getKey();

      UserProperty prop = new UserProperty();
      PropertySerializer ser;

      // the filter string is encoded with the password serializer
      if (!propertyName.equals("FILTER_STRING")) {
        ser = ustore.getPropertySerializer(propertyName);
        // Any key other than FILTER_STRING must have a serializer, otherwise the conversion stops
        // with a RuntimeException.
        if (ser == null) {
          throw new RuntimeException("Internal: no serializer: " + propertyName);
        }
        if (supported != null && !supported.contains(propertyName)) {
          cat.warn("Caller does not support property type: " + propertyName);
          // A skipped property leaves its slot null, so the array keeps its map size. Null slots
          // like this are skipped by arrayToMap.
          continue;
        }
      } else {
        // FILTER_STRING skips both the serializer lookup and the supported check, so it is always
        // sent.
        ser = PasswordPropertySerializer.getInstance();
      }
      prop.setPropertyName(propertyName);
      value = entry.getValue();
      // A null value is sent as null bytes rather than encoded.
      if (value != null) {
        prop.setPropertyValue(ser.encode(value));
      } else {
        prop.setPropertyValue(null);
      }
      result[i] = prop;
    }
    return result;
  }




  private final static Category cat =
      Category.getCategory("org.ixretia.wasp.admin.security.UserStoreProxy");
  PStoreService service;
  UserStore userStore;
  HashSet supported;

  public UserStoreProxy(PStoreService service) {
    this.service = service;
  }

  /**
   * The store is looked up on the first call and kept for later calls.
   */
  protected UserStore getUserStore() {
    try {
      if (userStore == null) {
        userStore = PStore.getInstance(null).getUserStore();
      }
      return userStore;
    } catch (BadPasswordException e) {
      cat.error("Unable to get user store instance:", e);
      throw new RuntimeWrappedException("Unable to get user store instance:", e);
    }
  }

  /**
   * Built once from the local store's attributes and reused for every later service request.
   */
  protected HashSet getSupported() {
    if(supported == null) {
      Iterator it =  getUserStore().getSupportedAttributes();
      supported = new HashSet();
      while(it.hasNext()) {
        supported.add(it.next());
      }
    }
    return supported;
  }

  public void deleteUser(String userId)
      throws UserStoreException {
    service.deleteUser(userId);
    // Listeners are notified only if the service call returns normally, so a thrown
    // UserStoreException fires no event.
    fireDeleteUserAction(userId);
  }

  public Map getUserProperties(String userId)
      throws UserStoreException {
    UserStore userStore = getUserStore();
    // The supported names let the service leave out properties this side cannot decode.
    UserProperty[] props = service.getUserProperties(userId, getSupported());
    return arrayToMap(userStore, props,  null);
  }

  public Object getUserProperty(String userId, String key)
      throws UserStoreException {
    UserStore userStore = getUserStore();
    byte[] value = service.getUserProperty(userId, key, getSupported());

    PropertySerializer ser = userStore.getPropertySerializer(key);

    // A missing value decodes to null without using the serializer.
    if (value != null) {
      return ser.decode(value);
    }
    return null;
  }

  public void removeUserProperty(String userId, String key) throws
      UserStoreException {
    service.removeUserProperty(userId, key);
  }

  public void setUserProperties(String userId, Map properties) throws
      UserStoreException {
    UserStore userStore = getUserStore();
    UserProperty[] result = mapToArray(userStore, properties, null);
    // The service returns the names it did not store, and these are only logged.
    HashSet unsupported = service.setUserProperties(userId, result);
    if(unsupported!=null && unsupported.size()>0) {
      cat.warn("Server does not support these property types: " + unsupported);
    }

  }

  public void setUserProperties(String userId, UserProperty[] properties) throws
      UserStoreException {
    HashSet unsupported = service.setUserProperties(userId, properties);
    if(unsupported!=null && unsupported.size()>0) {
      cat.warn("Server does not support these property types: " + unsupported);
    }
  }

  public void setUserProperty(String userId, String key, Object value) throws
      UserStoreException {
    byte[] data;
    if (value != null) {
      data = getUserStore().getPropertySerializer(key).encode(value);
    } else {
      data = null;
    }
    // A false result means the server did not store the property, which is logged rather than
    // thrown.
    boolean supported = service.setUserProperty(userId, key, data);
    if (!supported) {
      cat.warn("Server does not support property type: " + key);
    }

  }

  public UserIterator getUsers() {
    return new UserIteratorImpl(service.getUsers(getSupported()));
  }

  public String[] getUserIds() {
    return service.getUserIds();
  }

  /**
   * Returns only the attributes both sides support. For example, local {a,b,c} and server {b,c,d}
   * give {b,c}.
   */
  public Iterator getSupportedAttributes() {
    HashSet serverAttributes = service.getSupportedAttributes();
    HashSet commonAttributes = new HashSet();
    Iterator it = getUserStore().getSupportedAttributes();
    while(it.hasNext()) {
      Object o = it.next();
      if(serverAttributes.contains(o)) {
        commonAttributes.add(o);
      }
    }
    return commonAttributes.iterator();
  }

  public PropertySerializer getPropertySerializer(String propertyKey)
      throws UserStoreException {
    return getUserStore().getPropertySerializer(propertyKey);
  }

  public void setPropertySerializer(String propertyKey, PropertySerializer
                                    serializer)
      throws UserStoreException {
   getUserStore().setPropertySerializer(propertyKey,serializer);
  }


  public boolean hasUser(String userId, Map filter) {
    UserStore userStore = getUserStore();
    // The filter map is encoded the same way as property updates before it is sent.
    return service.hasUser(userId,mapToArray(userStore, filter, null));
  }

  public UserIterator getUsers(Map filter) {
    UserProperty[] array = mapToArray(getUserStore(), filter, null);
    return new UserIteratorImpl(service.getUsers(array));

  }

  public void setUserStoreSource(UserStoreSource source) {
    // The store always comes from PStore, so replacing its source is refused.
    throw new RuntimeException("Unsupported!");
  }

}
