/*
 * Holds a set of book metadata with highlights and notes, and converts it to and from XML with
 * XStream. The constructor builds the XStream instance and then calls configPermissions and
 * configSchema, both of which must run before toString or deserialize is used. arrBookData is the
 * shared state: deserialize replaces it, toString writes it out, and merge and
 * removeAllNoteAndHighlight change it in place.
 */
package com.sytarix.util;

import android.text.TextUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class XMLHandler {
	public XStream xstream;
	public ArrayOfBookMetadata arrBookData;

	public XMLHandler() {
		arrBookData = new ArrayOfBookMetadata();
		xstream = new XStream(new DomDriver()) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						try {
							if (definedIn == Highlight.class) {
								if (fieldName.equalsIgnoreCase("pageNumberPortrait") || fieldName.equalsIgnoreCase("pageNumberLandscape")) {
									return false;
								}
							}
							else if (definedIn == Object.class) {
								if (realClass(fieldName) == null) {
									return false;
								}
							}
							return true;
						}
						catch (CannotResolveClassException e) {
							return false;
						}

					}
				};
			}
		};

		configPermissions();
		configSchema();
	}

	/**
	 * Starts from no allowed types, then permits null, primitives, String, Date, any Collection or
	 * Map, and classes under com.sytarix; fromXML rejects any other type.
	 */
	private void configPermissions() {
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, Date.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.sytarix.**" });
	}

	public void removeAllNoteAndHighlight(String uuid, String revision) {
		BookMetadata bookMetadata = arrBookData.getBookMetadata(uuid, revision);
		// Clears the entry only when its UUID matches uuid.
		if (bookMetadata.getUUID().equals(uuid)) {
			bookMetadata.removeAllNoteAndHighlight();
		}
	}

	public void configSchema() {
		xstream.alias("ArrayOfBookMetadata", ArrayOfBookMetadata.class);
		xstream.alias("BookMetadata", BookMetadata.class);
		xstream.alias("Highlights", HightlightList.class);
		xstream.alias("HL", Highlight.class);
		xstream.alias("Notes", NoteList.class);
		xstream.alias("N", Note.class);

		// Implicit collections place list items directly under the parent element, with no wrapper
		// element for the field.
		xstream.addImplicitCollection(ArrayOfBookMetadata.class, "bookMetadata");
		xstream.addImplicitCollection(HightlightList.class, "listHL");
		xstream.addImplicitCollection(NoteList.class, "notelist");

		xstream.aliasAttribute(BookMetadata.class, "epubRevision", "revision");

		// Maps Java field names to short XML element names; "Id" serves both Note and Highlight.
		xstream.aliasField("Highlights", BookMetadata.class, "hlList");
		xstream.aliasField("Notes", BookMetadata.class, "nList");
		xstream.aliasField("C", Note.class, "content");
		xstream.aliasField("ST", Note.class, "st");
		xstream.aliasField("Id", Note.class, "id");
		xstream.aliasField("Id", Highlight.class, "id");

		xstream.aliasField("T", Highlight.class, "text");
		xstream.aliasField("Page", Highlight.class, "page");
		xstream.aliasField("SpineIdRef", Highlight.class, "spineIdRef");

		xstream.aliasField("LastModified", Highlight.class, "lastModified");
		xstream.aliasField("Deleted", Highlight.class, "deleted");
	}

	@Override
	public String toString() {
		return xstream.toXML(arrBookData);
	}

	public void deserialize(String str) {
		// Resetting first means empty input or a parse failure leaves an empty set rather than the
		// previous data.
		arrBookData = new ArrayOfBookMetadata();
		if (!TextUtils.isEmpty(str) && !str.equals("")) {
			try {
				arrBookData = (ArrayOfBookMetadata) xstream.fromXML(str);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void merge(PNCSQLiteHelper db, XMLHandler other) {
		if (other.arrBookData != null) {
			arrBookData.merge(db, other.arrBookData);
		}
	}
}
