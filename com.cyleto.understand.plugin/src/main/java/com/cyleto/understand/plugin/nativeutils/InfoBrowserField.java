/*
 * Holds one node of a tree of info-browser data: a parent link, child nodes, styled text tokens, a
 * source file position and a highlight string. All fields are read-only through getters, and the
 * private constructors have no Java callers here, so instances reach Java code as results such as
 * EclipseUtil.detailedIb. Equality and hashing are field by field and follow the parent link up
 * the tree.
 */
package com.cyleto.understand.plugin.nativeutils;

import com.cyleto.understand.Entity;

import java.util.Arrays;

public class InfoBrowserField{

	/**
	 * One run of text with bold, italic and default-colour flags and an optional entity, tied to
	 * the field that encloses it.
	 */
	public class Token{

		/**
		 * Mixes each field in with multiplier 31; the flags add 1231 for true and 1237 for false,
		 * and a null entity or text adds 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (bold ? 1231 : 1237);
			result = prime * result + (defaultFontColor ? 1231 : 1237);
			result = prime * result + ((ent == null) ? 0 : ent.hashCode());
			result = prime * result + (italic ? 1231 : 1237);
			result = prime * result + ((text == null) ? 0 : text.hashCode());
			return result;
		}

		/**
		 * Tokens are equal only when their enclosing fields are equal and every flag, entity and
		 * text value matches, with two nulls counting as equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Token other = (Token) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (bold != other.bold)
				return false;
			if (defaultFontColor != other.defaultFontColor)
				return false;
			if (ent == null) {
				if (other.ent != null)
					return false;
			} else if (!ent.equals(other.ent))
				return false;
			if (italic != other.italic)
				return false;
			if (text == null) {
				if (other.text != null)
					return false;
			} else if (!text.equals(other.text))
				return false;
			return true;
		}
		private boolean bold;
		private boolean italic;
		private boolean defaultFontColor;
		private Entity ent;
		private String text;
		public boolean isBold() {
			return bold;
		}
		public boolean isItalic() {
			return italic;
		}
		public boolean isDefaultFontColor() {
			return defaultFontColor;
		}
		public Entity getEnt() {
			return ent;
		}
		public String getText() {
			return text;
		}
		/**
		 * Private like the outer constructor; it sets every field once, and no setter changes them
		 * later.
		 */
		@SuppressWarnings("unused")
		private Token(String text,Entity ent,boolean bold,boolean italic,boolean defaultColor) {
			super();
			this.text = text;
			this.ent = ent;
			this.bold = bold;
			this.italic = italic;
			this.defaultFontColor = defaultColor;
		}
		private InfoBrowserField getOuterType() {
			return InfoBrowserField.this;
		}

	}
	/**
	 * Starts null from the constructor and no Java method here assigns it, so callers of getTokens
	 * must handle null.
	 */
	private Token[] tokens;
	private int line;
	private int column;
	private String filename;
	/**
	 * Returned by getHighlightString.
	 */
	private String hlString;
	private InfoBrowserField parent;
	/**
	 * Also starts null; getChildren returns this array itself, or null.
	 */
	private InfoBrowserField[] children;

	@SuppressWarnings("unused")
	private InfoBrowserField(InfoBrowserField parent,String filename,int line,int column,String hlString) {
		super();
		this.parent = parent;
		this.children = null;
		this.tokens = null;
		this.line = line;
		this.column = column;
		this.hlString = hlString;
		this.filename = filename;
	}


	/**
	 * Leaves children out while equals compares them; equal objects still hash alike, since equal
	 * objects have equal remaining fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + column;
		result = prime * result
				+ ((filename == null) ? 0 : filename.hashCode());
		result = prime * result + ((hlString == null) ? 0 : hlString.hashCode());
		result = prime * result + line;
		// Uses the parent's hash, so computing it walks every ancestor up to the root.
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		result = prime * result + Arrays.hashCode(tokens);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InfoBrowserField other = (InfoBrowserField) obj;
		// Compares child arrays element by element, where two null arrays count as equal.
		if (!Arrays.equals(children, other.children))
			return false;
		if (column != other.column)
			return false;
		if (filename == null) {
			if (other.filename != null)
				return false;
		} else if (!filename.equals(other.filename))
			return false;
		if (hlString == null) {
			if (other.hlString != null)
				return false;
		} else if (!hlString.equals(other.hlString))
			return false;
		if (line != other.line)
			return false;
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		if (!Arrays.equals(tokens, other.tokens))
			return false;
		return true;
	}


	public InfoBrowserField getParent() {
		return parent;
	}


	public InfoBrowserField[] getChildren() {
		return children;
	}


	public Token[] getTokens() {
		return tokens;
	}


	public int getLine() {
		return line;
	}


	public int getColumn() {
		return column;
	}


	public String getFilename() {
		return filename;
	}


	public String getHighlightString() {
		return hlString;
	}

}
