package com.emc.storageos.nfs.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GSet is a set interface whose elements are looked up by key.
 */

public interface GSet<K, E extends K> extends Iterable<E> {
    /**
     * Fields in an interface are implicitly public, static and final, so every implementation
     * shares this one logger, and it is named after GSet rather than the implementing class.
     * Because E extends K and put takes only the element, each element serves as its own lookup
     * key.
     */
    public static final Logger LOG = LoggerFactory.getLogger(GSet.class);
    
    /** 
     * @return The size of the set.
     */
      public int size();

      /**
       * Does this set contain an element corresponding to the given key?
       * @param key The given key.
       * @return True if the given key equals to a stored element.
       *     Otherwise, return false.
       */
       public boolean contains(K key); 
      
      /**
       * @return The element corresponding to the given key.
       */
        public E get(K key);
      
      /** Put the element into the set.
       * @return the previous element, if it exists;
       *         otherwise, return null.                                       
       */
        public E put(E element);
        
      /** 
       * Remove the element corresponding to the key,
       * if there is such an element in the set.          
       * @return the removed element, if it exists; 
       *         otherwise, return null.
       */
        public E remove(K key);
      
      /** 
       * Clear all the data structures.
       */
        public void clear();
    }
