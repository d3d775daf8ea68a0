/*
 * Map from MultimapKey to lists of MultimapValue in which put merges into an existing list instead
 * of replacing it. Serialization goes through the nested SerializedForm: writeReplace writes that
 * proxy holding the map, and readResolve builds a fresh SerializableMultimap by copying its
 * entries.
 */
package unnamed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class SerializableMultimap implements Serializable {

    // No-Args Constructor
    public SerializableMultimap() {

    }

    private static final long serialVersionUID = 20160629001L;

    private HashMap<MultimapKey, List<MultimapValue>> map = new HashMap<>();

    public SerializableMultimap(HashMap<MultimapKey, List<MultimapValue>> map){
        // Copies the entries into this map's own HashMap, but the value lists are still shared
        // with the argument.
        this.map.putAll(map);
    }

    public void put(MultimapKey key, List<MultimapValue> value){
        // For a new key the caller's list object itself is stored, so later puts for that key
        // append into that same list.
        if(!map.containsKey(key))
            map.put(key, value);
        else
            map.get(key).addAll(value);
    }

    private Object writeReplace() {
        return new SerializedForm(this.map);
    }

    public Set<MultimapKey> keys(){
        return this.map.keySet();
    }

    public boolean containsKey(MultimapKey key){
        return this.map.containsKey(key);
    }

    public List<MultimapValue> get(MultimapKey key){
        return this.map.get(key);
    }

    /*Embedded Serialized Form Class
     */
    static class SerializedForm implements Serializable{

        private static final long serialVersionUID = 20160629001L;

        private final HashMap<MultimapKey, List<MultimapValue>> map;

        private SerializedForm(HashMap<MultimapKey, List<MultimapValue>> map) {
            this.map = map;
        }

        private Object readResolve(){
            return new SerializableMultimap(this.map);
        }
    }
}
