package com.cyleto.understand;

/**
 * A Database is an analysed code database, opened with Understand.open(). It holds the entities found
 * in the code and their references; it stays usable until it is closed.
 */
public class Database {

   //
   // Database Properties
   // ------------------------------------------------------------------
   //

    /**
     * Retrieves the name of the database, the path it was opened with.
     *
     * @return name of the database
     */
    public native String     name();

    /**
     * Closes the database. Its entities, kinds and references can't be used afterwards.
     */
    public native void       close();

    /**
     * Retrieves the entities of the database whose kind matches a filter.
     *
     * @param kinds kind filter string, or null for all entities
     * @return array of Entity objects
     */
    public native Entity[]   ents(String kinds);

    /**
     * Retrieves the languages of the database, such as "C++" or "Java".
     *
     * @return list of language names
     */
    public native String[]   language();

    /**
     * Retrieves the entity with the given unique name.
     *
     * @param uniquename unique name, as Entity.uniquename() gives it
     * @return the entity, or null if there is none
     */
    public native Entity     lookup_uniquename(String uniquename);

    /**
     * Draws a treemap of the entities whose kind matches a filter: each entity is a rectangle whose
     * area follows one metric and whose colour follows another.
     *
     * @param sizeMetric metric name for the size
     * @param colorMetric metric name for the colour
     * @param kinds kind filter string
     * @return the bytes of the image
     */
    public native byte[]     metrics_treemap(String sizeMetric, String colorMetric, String kinds);

   //
   // Methods, Fields & Constructors
   // ------------------------------------------------------------------
   //

    private long ptr;

    /**
     * Private, so only the natives make a Database, passing the engine's handle; Java code never
     * makes or changes ptr.
     */
    private Database(long ptr) {
        // The natives read ptr back on every call to find the engine object.
        this.ptr = ptr;
    }
}
