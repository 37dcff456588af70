/*
 * Flattens a book's table of contents tree, depth-first, into a list of BookToc entries. It then
 * copies the chapter index and page-in-chapter from a cached list onto matching entries.
 */
package com.sytarix.book;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;

public class GenChapter {
	private Book book;
	private ArrayList<BookToc> arrTocs = new ArrayList<BookToc>();

	/**
	 * cachedToc must not be null, since updatePageTocFromCache iterates it directly; a null book
	 * or contents only leaves the list empty before that step.
	 */
	public GenChapter(Book book, List<BookToc> cachedToc) {
		this.book = book;
		if (book != null && book.getTableOfContents() != null)
			addTocEntries(book.getTableOfContents().getTocReferences(), 0);
		updatePageTocFromCache(cachedToc);
	}

	public ArrayList<BookToc> getArrTocs() {
		return arrTocs;
	}

	private void addTocEntries(List<TOCReference> tocReferences, int depth) {
		if (tocReferences == null) {
			return;
		}
		for (TOCReference tocReference : tocReferences) {
			StringBuilder tocString = new StringBuilder();
			// Titles are indented with one tab per level, so a grandchild entry starts with two
			// tabs.
			for (int i = 0; i < depth; i++) {
				tocString.append("\t");
			}
			tocString.append(tocReference.getTitle());

			// A reference without a resource is skipped together with all of its children.
			if (tocReference.getResource() != null) {
				String spineId = tocReference.getResource().getId();

				BookToc bktoc = new BookToc(tocReference.getCompleteHref(),
						tocString.toString(), 0, depth, spineId);
				// Only hrefs containing "#" get an id, taken from the fragment.
				if (tocReference.getCompleteHref().contains("#")) {
					bktoc.setId(tocReference.getFragmentId());
				}
				arrTocs.add(bktoc);

				addTocEntries(tocReference.getChildren(), depth + 1);
			}
		}

	}

	/**
	 * Compares every cached entry with every built entry, so the cost grows with the product of
	 * the two sizes. Each built entry matching a cached one takes its values, and a later matching
	 * cached entry overwrites an earlier one.
	 */
	public void updatePageTocFromCache(List<BookToc> cachedtoc) {
		for (BookToc bookToc : cachedtoc) {
			for (BookToc aToc : arrTocs) {
				if (bookToc.equalTo(aToc)) {
					aToc.setChapterIndex(bookToc.getChapterIndex());
					aToc.setPageInChapter(bookToc.getPageInChapter());
				}
			}
		}
	}

}
