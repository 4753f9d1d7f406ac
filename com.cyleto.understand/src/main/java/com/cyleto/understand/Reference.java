package com.cyleto.understand;

/**
 * A Reference is a place in the code where an entity refers to another one, such as a call or a
 * definition. Entity.refs() retrieves them.
 */
public class Reference {

   //
   // Reference Properties
   // ------------------------------------------------------------------
   //

    /**
     * Retrieves the file in which the reference occurs.
     *
     * @return the file entity
     */
    public native Entity     file();

    /**
     * Retrieves the line of the reference.
     *
     * @return line number, starting at 1
     */
    public native int        line();

    /**
     * Retrieves the column of the reference.
     *
     * @return column number
     */
    public native int        column();

   //
   // Methods, Fields & Constructors
   // ------------------------------------------------------------------
   //

    private long ptr;

    /**
     * Private: references come from Entity.refs(), which makes them in native code with the
     * engine's handle in ptr.
     */
    private Reference(long ptr) {
        this.ptr = ptr;
    }
}
