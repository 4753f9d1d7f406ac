package com.cyleto.understand;

/**
 * A Lexer iterates through the lexemes of the contents that an entity references; Entity.lexer()
 * creates it.
 */
public class Lexer {

   //
   // Methods, Fields & Constructors
   // ------------------------------------------------------------------
   //

    private long ptr;

    /**
     * Private: only Entity.lexer() gives a Lexer.
     */
    private Lexer(long ptr) {
        this.ptr = ptr;
    }
}
