package com.cyleto.understand;

/**
 * A Kind is the kind of an entity, such as "C Function" or "Java Class".
 */
public class Kind {

   //
   // Kind Properties
   // ------------------------------------------------------------------
   //

    /**
     * Checks the kind against a kind filter: a comma separates alternatives, the words of one
     * alternative must all match, and a word preceded by ~ must not.
     *
     * @param filter kind filter string, such as "c class ~unknown ~unresolved"
     * @return true if the kind matches the filter
     */
    public native boolean    check(String filter);

    /**
     * Retrieves the name of the kind.
     *
     * @return name of the kind
     */
    public native String     name();

   //
   // Methods, Fields & Constructors
   // ------------------------------------------------------------------
   //

    private long ptr;

    /**
     * Private: kinds come from the natives, which pass the engine's handle in ptr.
     */
    private Kind(long ptr) {
        this.ptr = ptr;
    }
}
