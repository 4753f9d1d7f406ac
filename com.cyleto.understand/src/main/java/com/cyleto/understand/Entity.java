package com.cyleto.understand;

import java.util.Map;

/**
 * An Entity represents something found in the code, such as a file, class, method, or variable.
 * Entities can be related to other entities using references, defines, and declares.
 * Entities are also scoped, and can be located in a scope tree, where an entity above it is
 * its parent, and an entity below it is a child.
 */
public class Entity {

   //
   // Inherited from Object
   // ------------------------------------------------------------------
   //

    @Override
    public int hashCode() {
        // Hashes only the native handle, matching equals, so wrappers around one handle land in
        // the same hash bucket. Long.hashCode folds the 64 bits as (int)(ptr ^ (ptr >>> 32)); for
        // example, a ptr of 0x100000002 gives 3. Distinct handles can still collide, which equals
        // then resolves.
        return Long.hashCode(ptr);
    }

    /**
     * Keep this in step with hashCode: if equals ever compares anything beyond ptr, hashCode must
     * use the same fields.
     */
    @Override
    public boolean equals(Object o) {
        // This shortcut returns before any cast or field read when both sides are the same object.
        if (this == o) return true;
        // The null test must come before getClass is called. Classes are compared exactly rather
        // than with instanceof, so an instance of a subclass is never equal to a plain Entity even
        // when ptr matches, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // This cast cannot fail, because the class check above has already matched the exact
        // runtime type.
        Entity entity = (Entity) o;
        // Identity is the handle alone: name, kind and the other properties are never compared.
        // Two Entity objects holding the same ptr are therefore interchangeable as set members or
        // map keys, even when they are separate Java objects.
        return ptr == entity.ptr;
    }

   //
   // Entity Properties
   // ------------------------------------------------------------------
   //

    /**
     * Retrieves the internally stored ID number of the entity.
     *
     * @return ID number
     */
    public native int id();

    /**
     * Retrieves the name of the entity.
     *
     * @return name of the entity
     */
    public native String     name();

    /**
     * Retrieves the unique name of the entity.
     *
     * @return unique name
     */
    public native String     uniquename();

    /**
     * Retrieves the simple name of the entity.
     *
     * @return simple name
     */
    public native String     simplename();

    /**
     * Retrieves the long name of the entity.
     *
     * @param end arrow of a relationship; only used for Relation.longname()
     * @return long name
     */
    public native String     longname(boolean end);

    /**
     * Retrieves a list of Reference objects given a filter. Includes all entities and relations
     * from the current entity's scope level (any nested scope levels are not included).
     *
     * @param entityFilter entity filter
     * @param relationFilter relation filter
     * @param unique true to exclude duplicate references
     * @return array of Reference objects
     */
    public native Reference[]    refs(String entityFilter, String relationFilter, boolean unique);

    /**
     * Retrieves the kind of the entity.
     *
     * @return Kind object with properties corresponding to the entity's kind
     */
    public native Kind              kind();

    /**
     * Retrieves a list of metric names that are defined for this entity.
     *
     * @return list of metric names
     */
    public native String[]          metrics();

    /**
     * Retrieves a value for the given metric. To check the type of the returned value, you can take
     * advantage of Java's polymorphism, or use metric(String[]).
     *
     * @param metric metric name
     * @return value of the given metric, or null if it does not exist.
     * @see #metric(java.lang.String[])
     */
    public native Number         metric(String metric);

    /**
     * Retrieves a map of metric names to values.
     *
     * @param metrics metric names
     * @return map of metric names to values
     */
    public native Map<String, Number> metric(String[] metrics);

    /**
     * Having an entity reference and a metric file where the entity reference has metrics defined,
     * create a draw control flow graph. We can also specify the draw file type: .ps, .jpg, .ps.gz,
     * .gif, .vcg or .ini(metric) (metric control flow graph not worked yet), we can also specify the
     * draw control flow in black/white mode. This function does not work for zip-archives or jar files!
     *
     * @param filename name of output file
     * @param opt working options
     * @param className class name
     * @throws UnderstandException
     */
    public native void draw(String filename, String opt, String className) throws UnderstandException;

    /**
     * Gives a list of strings in the evaluation stack from within Python program enclosed in the scope(s)
     * of the entity in the context. e.g., The bodies of members of the class are found within the scope
     * of the class.
     *
     * @param lexer pattern
     * @return array of strings
     */
    public native String[]         ib(String lexer);

    /**
     * Returns type of the entity.
     *
     * @return type
     */
    public native String     type();

    /**
     * Retrieves the name of the library.
     *
     * @return name of the library
     */
    public native String     library();

    /**
     * Return a string representation of the value of an entity. This method should be used with
     * constant entities, which are entities whose kind is "Object Like Macro," "Enumeration Constant,"
     * and "Null Constant". The argument "Kind.Macro" should be used with "Object Like Macro." The
     * corresponding text will be found along with the entity declaration. The argument
     * "Kind.EnumConstant" should be used with "Enumeration Constant." The evaluation may return an
     * integer, character or string. If the argument is "Kind.NullConst," then NULL will be returned
     *
     * @return string representation of the value
     */
    public native String     value();

    /**
     * Return "Ada", "Fortran", "C" as the programming language depending on whether the entity belongs to
     * an Ada, Fortran or C source file, or 0 otherwise.
     *
     * @return programming language
     */
    public native String     language();

    /**
     * Returns the arguments used with the entity as a string. The corresponding text will be found along
     * with the entity declaration.
     *
     * @return parameters
     */
    public native String             parameters();

    /**
     * Retrieves of a piece of text by referring to its keyword. This method is only functional for
     * Ada packages.
     *
     * @param key keyword to use as reference
     * @return text corresponding to the keyword
     */
    public native String     freetext(String key);

    /**
     * Retrieves the text of comments before or after the declaration of an entity or after a statement.
     * Partial comments will be expanded to include the whole line
     *
     * @param before If before is true comments before the line that refers to the entity are returned.
     * @param after If after is true comments after the line that refers to the entity are returned.
     * @param kinds kind filter string
     * @return array of comments
     */
    public native String[]   comments(boolean before, boolean after, String kinds);

    /**
     *
     * This class acts as a lexer, meaning it allows one to iterate through the contents that the entity references.
     *
     * @param expand True to expand macros
     * @param tabstop 0 to keep existing tabs, 2 for consistent alignment if tab stops are every 2
     * @param filter Filter string
     * @param recurse Recurse into sub-entities
     * @return lexer over the entity's contents
     * @throws com.cyleto.understand.UnderstandException
     */
    public native Lexer             lexer(boolean expand, int tabstop, boolean filter, boolean recurse) throws UnderstandException;

    /**
     *
     * This method returns a string representation of the contents that the entity references.
     *
     * @return contents of the entity
     */
    public native String    contents();

   //
   // Methods, Fields & Constructors
   // ------------------------------------------------------------------
   //

    private long ptr;

    /**
     * The constructor is private, so Java code outside this class cannot create an Entity.
     */
    private Entity(long ptr) {
        // This is the only assignment to ptr in this class, so the value that equals and hashCode
        // depend on stays fixed for the object's lifetime.
        this.ptr = ptr;
    }
}
